/*
 * Form for changing the VAT lock date. It binds the previous date as read-only and the new date as
 * editable, and checks the pair with VatLockDateCheck. On Accept, load picks a task from how the
 * new date compares with the previous one. clearToDefaults refills the previous date from the
 * application each time the frame is restored.
 */
package app.ui;

import java.awt.Component;
import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

import lib.util.XDate;

class VatLockView extends DbActionDialog
{
   final VatLockDialog dialog;

   VatLockView (VatLockDialog c)
   {
      super (c);
      this.dialog = c;
      // Read-only. It is filled only by clearToDefaults.
      c.previousLockDate.setEnabled (false);
      Row r = getBindings();
      r.addColumn ("FECHAANT", c.previousLockDate);
      r.addColumn ("FECHA", c.lockDate);

      showResultFor (c.lockDate, new VatLockDateCheck (this, this, c));

      GridFormPanel p = new GridFormPanel();
      p.setBorder (new EmptyBorder (5, 5, 5, 5));
      p.addLabeledRow ("Fecha de Bloqueo Anterior:", c.previousLockDate);
      p.addLabeledRow ("Fecha de Bloqueo Nueva:", c.lockDate);
      p.addVerticalSpace (2);
      p.addTextSpanned ("Pulse", 2);
      p.addIcon (Icons.acceptIcon);
      p.addText ("para realizar el bloqueo . . .");
      getContentPane().add (p);
   }

   @Override
   public void clearToDefaults()
   {
      // Read from the application's current parameters: refreshData replaces them after a lock,
      // while dialog.session keeps the ones this cached dialog was built with.
      dialog.previousLockDate.set (((AccountingApp) dialog.getSession()).dataModel.getVatParams().getLockDate());
      dialog.lockDate.set (null);
   }

   @Override
   public void load() throws SQLException
   {
      // Nothing happens unless unsaved changes may be discarded.
      if (!ConfigForm.confirmDiscard ((Component) this)) return;
      XDate previousDate = dialog.previousLockDate.getDate();
      XDate newDate = dialog.lockDate.getDate();
      // Example with previous 31/03: empty clears the lock after confirmation, 30/06 applies a
      // lock, 31/01 moves the date back after confirmation, and 31/03 changes nothing. An empty
      // previous date with any new date applies a lock.
      if (newDate == null)
         {
            if (Dialogs.confirm (this, "Atenci\u00f3n", "\u00bfDesea anular el bloqueo del registro de IVA?", "S\u00ed", "No", Dialogs.WARNING))
               new ClearVatLockTask (this, this).execute();
         }
      else if (previousDate == null || newDate.compareTo (previousDate) > 0)
         {
            // The clear branch above leaves the form open, while this branch closes it first.
            requestClose();
            new ApplyVatLockTask (dialog);
         }
      else if (newDate.compareTo (previousDate) < 0)
         {
            if (Dialogs.confirm (this, "Atenci\u00f3n", "\u00bfDesea hacer retroceder la fecha de bloqueo del registro de IVA a '" + newDate.getDMY() + "'?", "S\u00ed", "No", Dialogs.WARNING))
               {
                  // The form closes only if the user confirms.
                  new SetVatLockTask (this, this, newDate).execute();
                  requestClose();
               }
         }
      else
         {
            // Dates that are neither earlier nor later must be equal.
            if (newDate.compareTo (previousDate) != 0)
               throw new AssertionError();
            Dialogs.showMessage (this, "Atenci\u00f3n", "No se ha modificado la fecha de bloqueo.", "Aceptar", Dialogs.INFORMATION);
            requestClose();
         }
   }

   @Override
   public void restoreFrame()
   {
      super.restoreFrame();
      try
         {
            // clearToDefaults() may throw SQLException without declaring it
            if (false)
               throw (SQLException) null;
            clearToDefaults();
         }
      catch (SQLException e)
         {
            // Errors are printed and not rethrown, so the frame still restores.
            printError (e);
         }
   }
}
