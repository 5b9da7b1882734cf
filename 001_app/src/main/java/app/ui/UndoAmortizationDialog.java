package app.ui;

/**
 * Building the action also builds its confirm form.
 */
public class UndoAmortizationDialog extends DbAction
{
  /*****************************************************************
			CONSTRUCTOR
   *****************************************************************/

  public UndoAmortizationDialog (Application parent)
  {
    // Call the parent constructor
    super (parent, "Deshacer Amortizaci\u00f3n");

    // Create the form panel
    new UndoAmortizationConfirmDialog (this);
  }

}
