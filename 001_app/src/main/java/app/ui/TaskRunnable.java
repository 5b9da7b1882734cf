package app.ui;

import java.awt.EventQueue;
import java.sql.Connection;

import db.jdbc.ConnectionFactory;

class TaskRunnable
implements Runnable
{
    final DbTaskDialog dialog;

    TaskRunnable(DbTaskDialog dialog)
    {
        this.dialog= dialog;
    }//constructor


    @Override
    public void run()
    {
        Throwable error= null;
        try
        {
            // With autoCommit, the task gets its own connection to the same URL using the session
            // credentials.
            if(dialog.autoCommit)
            {
                Application session=
                    dialog.action.getSession();
                Connection c= session.getConnection();
                ConnectionSettings user=
                    session.getCredentials();
                dialog.connection= ConnectionFactory.connect(
                    c.getMetaData().getURL(),
                    user.getUser(), user.getPassword()
                );
                //Se confirma al final si la tarea no se cancela.
                dialog.connection.setAutoCommit(false);
            }
            dialog.execute();
            // A cancelled task is never committed.
            if(dialog.running)
            {
                if(dialog.connection != null)
                {
                    dialog.connection.commit();
                }
                else
                {
                    dialog.action.getSession().
                        getConnection().commit();
                }
            }
        }
        catch(Throwable th)
        {
            error= th;
        }
        finally
        {
            // Cleared first, so isRunning() is false from here on, even after a failure.
            dialog.running= false;
            try
            {
                //Cierre de la conexión de la tarea.
                if(dialog.connection != null)
                {
                    // After this is cleared, getConnection() returns null for an own-connection
                    // task.
                    dialog.connection.close();
                    dialog.connection= null;
                }
                else
                {
                    //Deshacer lo pendiente en la conexión general.
                    dialog.action.getSession().
                        getConnection().rollback();
                }
            }
            catch(Throwable ioException)
            {
                // A cleanup failure is reported only when the task itself did not fail.
                if(error == null)
                    error= ioException;
            }
            //Concluir en el hilo de Swing.
            EventQueue.invokeLater(new TaskCompletion(this, error));
        }
    }//run()
}//class
