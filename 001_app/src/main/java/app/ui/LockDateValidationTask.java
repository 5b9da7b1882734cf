/*
 * Validation task for the lock-date form. perform reads the previous and new lock dates from the
 * LockEntriesDialog fields, reached through the confirm dialog. It throws an SQLException with a
 * message only when both dates are empty. A missing new date alone passes, because
 * LockEntriesConfirmDialog.load handles that case by asking whether to remove the lock.
 */
package app.ui;

import java.sql.SQLException;

import lib.util.XDate;

class LockDateValidationTask extends BackgroundTask
{
  /*******************************************************************
			VARIABLES
   *******************************************************************/

  final LockEntriesDialog owner;
  final LockEntriesConfirmDialog confirmDialog;


  /*******************************************************************
			CONSTRUCTOR
   *******************************************************************/

  LockDateValidationTask (LockEntriesConfirmDialog confirmDialog,
      MessageHandler messageHandler, LockEntriesDialog owner)
  {
    super (messageHandler);

    // Initialize variables
    this.confirmDialog = confirmDialog;
    this.owner = owner;
  }


  /*******************************************************************
			VALIDATE PHASE 3 METHODS
   *******************************************************************/

  @Override
  public void perform() throws SQLException
  {
    // Load the new lock date
    XDate newDate = confirmDialog.owner.newDateField.getDate();

    if (confirmDialog.owner.previousDateField.getDate() == null &&
        newDate == null)
    {
      // Throw an exception
      throw new SQLException
        ("No se ha indicado la fecha de bloqueo.");
    }
  }

}
