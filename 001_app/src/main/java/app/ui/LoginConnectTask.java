package app.ui;

import java.sql.SQLException;

import lib.util.SimpleHolder;

/**
 * Connects to a database with the user and password typed in the login dialog; once connected,
 * they become the application's credentials.
 */
class LoginConnectTask extends BackgroundTask
{
    final Application owner;
    final SimpleHolder result;
    final String dbName;
    final String user;
    final String password;

    LoginConnectTask(Application owner, BaseFrame messageHandler, SimpleHolder result, String dbName,
            String user, String password)
    {
        super(messageHandler);
        this.owner = owner;
        this.result = result;
        this.dbName = dbName;
        this.user = user;
        this.password = password;
    }

    @Override
    public void perform() throws SQLException
    {
        result.set(owner.connect(dbName, user, password));
        owner.setCredentials(user, password);
    }
}
