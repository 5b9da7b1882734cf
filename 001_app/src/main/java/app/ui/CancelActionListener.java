/*
 * Swing listener that shows a cancelling text on the status label and starts a RollbackTask with
 * itself and the action's log stream. DbAction.showCancelAfterDelay creates it and fires it either
 * directly or from a one-shot timer.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.SQLException;

//Deshace la transacción en curso de la conexión.
class CancelActionListener
implements ActionListener
{
    final DbAction action;
    final StatusLabel status;
    final Connection connection;

    CancelActionListener
    (DbAction action, StatusLabel status, Connection connection)
    {
        this.action= action;
        this.status= status;
        this.connection= connection;
    }//constructor


    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // The text begins with "Cancelando...", so StatusLabel does not refresh lastUpdate for
            // it.
            status.setText("Cancelando....");
            new RollbackTask
                (this, action.getLogStream()).execute();
        }
        catch(SQLException sex)
        {
            action.reportError(sex);
        }
    }//actionPerformed()
}//class
