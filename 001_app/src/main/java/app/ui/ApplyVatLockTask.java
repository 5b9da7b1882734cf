/*
 * Runs IVA_BLOQUEAR for the dialog's new lock date and shows each returned row's first column as
 * progress. It then commits and reconnects the session.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class ApplyVatLockTask extends DbProcessDialog
{
   final VatLockDialog dialog;

   ApplyVatLockTask (VatLockDialog c)
   {
      super (c);
      dialog = c;
   }

   @Override
   public void init() throws SQLException
   {
      setStatus ("...");
      PreparedStatement ps = getConnection().prepareStatement ("CALL IVA_BLOQUEAR (?)");
      try
      {
         ps.setObject (1, dialog.lockDate.get());
         ResultSet rs = ps.executeQuery();
         // If the task stops running, the remaining rows are not read, but the commit and
         // reconnect below still happen.
         while (isRunning() && rs.next())
            setStatus ("Realizado hasta:   " + rs.getString (1));
      }
      finally
      {
         ps.close();
      }
      getConnection().commit();
      // As a parameter form's save: the new connection's procedures read the new date.
      dialog.getSession().reconnect();
   }
}
