package app.ui;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Run when the user cancels a console task: rolls back the application's connection.
 */
class ConsoleCancelRollbackTask implements Runnable
{
    final Application owner;

    ConsoleCancelRollbackTask(Application owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        Connection connection = owner.connection;
        if (connection == null) return;
        try
        {
            connection.rollback();
        }
        catch (SQLException ex)
        {
            owner.printError(ex);
        }
    }
}
