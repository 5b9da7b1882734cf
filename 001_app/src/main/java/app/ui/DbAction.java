package app.ui;

import java.awt.event.ActionListener;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.Timer;

/**
 * Base for actions that may own one dialog. The session frame is held only weakly.
 */
public abstract class DbAction
{
    private WeakReference sessionRef;
    private String title;

    DbActionDialog dialog;

    public DbAction(Application session, String title)
    {
        // With a weak reference the action does not keep the frame alive, and getSession() returns
        // null once the frame is collected.
        sessionRef= new WeakReference(session);
        this.title= title;
    }//constructor


    public Application getSession()
    {
        return (Application)sessionRef.get();
    }//getSession()


    public String getTitle()
    {
        return title;
    }//getTitle()


    public DbActionDialog getDialog()
    {
        return this.dialog;
    }//getDialog()


    /**Acción sencilla.*/
    public void execute() throws SQLException
    {
        // Reopens the registered dialog instead of building a new one.
        if(dialog != null)
        {
            dialog.restoreFrame();
        }
        else
            throw new SQLException("No implementado.");
    }//execute()


    /**Acción sobre un registro.*/
    public void executeWith(Row row) throws SQLException
    {
        throw new SQLException("No implementado.");
    }//executeWith()


    /**Deshace la transacción de la conexión: de inmediato si el
    estado lleva más de 5 segundos sin actualizarse, si no tras
    un retardo.*/
    void showCancelAfterDelay
    (Connection connection, StatusLabel statusLabel)
    {
        ActionListener cAux= new CancelActionListener(
            this, statusLabel, connection
        );
        long lastUpdate= statusLabel.lastUpdate;
        long now= System.currentTimeMillis();
        long delta= now - lastUpdate;

        // delta is the time in ms since the label last showed real progress. Over 5000 ms the
        // rollback runs now; otherwise a one-shot timer waits the remaining 5000 - delta ms, for
        // example 3000 ms after an update 2000 ms old. delta never exceeds 5000 here, so the int
        // cast holds.
        if(delta > 5000L)
        {
            //Inmediatamente.
            cAux.actionPerformed(null);
        }
        else
        {
            Timer t= new Timer((int)(5000L - delta), cAux);
            t.setRepeats(false);
            t.start();
        }
    }//showCancelAfterDelay()


    public PrintStream getLogStream()
    {
        return getSession().getOutStream();
    }//getLogStream()


    public void reportError(Throwable th)
    {
        getSession().printError(th);
    }//reportError()
}//class
