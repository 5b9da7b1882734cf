package app.ui;

import java.sql.SQLException;

import lib.util.SimpleHolder;

/**
 * Connects to a database with the stored credentials and puts the connection in the holder.
 */
class QueryTask extends BackgroundTask
{
    final Application owner;
    final SimpleHolder result;
    final String dbName;

    QueryTask(Application owner, BaseFrame messageHandler, SimpleHolder result, String dbName)
    {
        super(messageHandler);
        this.owner = owner;
        this.result = result;
        this.dbName = dbName;
    }

    @Override
    public void perform() throws SQLException
    {
        ConnectionSettings credentials = owner.getCredentials();
        result.set(owner.connect(dbName, credentials.getUser(), credentials.getPassword()));
    }
}
