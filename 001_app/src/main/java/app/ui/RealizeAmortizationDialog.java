/*
 * Dialog for running the current year's depreciation. It holds the check box for generating
 * depreciation entries and creates the confirm dialog that lays it out and starts the task.
 */
package app.ui;

public class RealizeAmortizationDialog extends DbAction
{
  /*****************************************************************
			VARIABLES
   *****************************************************************/

  BoundCheckBox	generateButton = new BoundCheckBox
    ("Generar Asientos de Amortizaci\u00f3n");

  /*****************************************************************
			CONSTRUCTOR
   *****************************************************************/

  public RealizeAmortizationDialog (Application parent)
  {
    // Call the parent constructor
    super (parent, "Realizar Amortizaci\u00f3n");

    // Create the form panel
    new RealizeAmortizationConfirmDialog (this);
  }

}
