/*
 * Validation task for the lock-date form. It fails with an SQLException message only when both the
 * previous and the new lock date are empty.
 */
package app.ui;

import java.sql.SQLException;

import lib.util.XDate;

class VatLockDateCheck extends BackgroundTask
{
   final VatLockView panel;
   final VatLockDialog dialog;

   VatLockDateCheck (VatLockView c, MessageHandler h, VatLockDialog d)
   {
      super (h);
      panel = c;
      dialog = d;
   }

   @Override
   public void perform() throws SQLException
   {
      XDate newDate = panel.dialog.lockDate.getDate();
      if (panel.dialog.previousLockDate.getDate() == null && newDate == null)
         throw new SQLException ("No se ha indicado la fecha de bloqueo.");
   }
}
