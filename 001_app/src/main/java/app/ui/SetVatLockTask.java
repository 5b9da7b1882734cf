package app.ui;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XDate;

class SetVatLockTask extends BackgroundTask
{
   final VatLockView panel;
   final XDate lockDate;

   SetVatLockTask (VatLockView c, MessageHandler h, XDate d)
   {
      super (h);
      panel = c;
      lockDate = d;
   }

   @Override
   public void perform() throws SQLException
   {
      // Stores the earlier date without running IVA_BLOQUEAR. The commit comes before the
      // reconnection, so the new connection reads the new date.
      try (PreparedStatement ps = panel.getConnection().prepareStatement ("UPDATE PARIVA SET FECHABLOQ=? WHERE CODIGO=1"))
      {
         ps.setObject (1, lockDate);
         ps.executeUpdate();
      }
      panel.getConnection().commit();
      panel.getApp().reconnect();
   }
}
