package app.ui;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class ClearVatLockTask extends BackgroundTask
{
   final VatLockView panel;

   ClearVatLockTask (VatLockView c, MessageHandler h)
   {
      super (h);
      panel = c;
   }

   @Override
   public void perform() throws SQLException
   {
      // Only the row with CODIGO 1 changes, and a null FECHABLOQ means no lock. The commit comes
      // before the reconnection, so the new connection sees the change.
      PreparedStatement ps = panel.getConnection().prepareStatement ("UPDATE PARIVA SET FECHABLOQ=NULL WHERE CODIGO=1");
      try
      {
         ps.executeUpdate();
      }
      finally
      {
         ps.close();
      }
      panel.getConnection().commit();
      panel.getApp().reconnect();
   }
}
