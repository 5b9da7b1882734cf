package app.ui;

import java.sql.SQLException;

/**
 * Closes every window of the application that uses the connection, then the connection itself.
 */
class ConnectionCloser extends BackgroundTask
{
    final Application owner;

    ConnectionCloser(Application owner, BaseFrame messageHandler)
    {
        super(messageHandler);
        this.owner = owner;
    }

    @Override
    public void perform() throws SQLException
    {
        owner.disposeForms();
        owner.disposeReports();
        owner.disposeProcesses();
        owner.disposeSearchDialogs();
        try
        {
            owner.connection.close();
        }
        finally
        {
            owner.connection = null;
        }
    }
}
