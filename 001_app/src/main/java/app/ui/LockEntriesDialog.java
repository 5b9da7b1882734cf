/*
 * Dialog for locking accounting entries: it owns the previous and new lock date fields and the
 * accounting parameters. It builds a LockEntriesConfirmDialog that binds those fields and replaces
 * empresa after saving a new date.
 */
package app.ui;

public class LockEntriesDialog extends DbAction
{
  /*****************************************************************
			VARIABLES
   *****************************************************************/

  DateField	previousDateField = new DateField();
  DateField	newDateField = new DateField();

  AccountingParams		empresa;


  /*****************************************************************
			CONSTRUCTOR
   *****************************************************************/

  public LockEntriesDialog (Application parent,
      AccountingParams empresa)
  {
    // Call the parent constructor
    super (parent, "Bloqueo de Asientos");
    this.empresa = empresa;

    // Create the form panel
    new LockEntriesConfirmDialog (this);
  }

}
