package app.ui;

import java.io.PrintStream;
import java.sql.SQLException;

class RollbackTask extends BackgroundTask
{
    final CancelActionListener listener;

    RollbackTask(CancelActionListener listener, PrintStream logStream)
    {
        super(logStream);
        this.listener= listener;
    }


    @Override
    public void perform() throws SQLException
    {
        // Rolls back the connection that was handed to the listener when the cancel happened.
        listener.connection.rollback();
    }//perform()
}//class
