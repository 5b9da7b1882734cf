/*
 * Confirmation form for running the current year's depreciation. It binds the owner's check box to
 * the ASIENTO column and shows it above a prompt to press accept. When loaded, it closes itself
 * and creates a RealizeAmortizationTask.
 */
package app.ui;

import javax.swing.border.EmptyBorder;

class RealizeAmortizationConfirmDialog extends DbActionDialog
{
  /*******************************************************************
			VARIABLES
   *******************************************************************/

  final RealizeAmortizationDialog owner;


  /*******************************************************************
			CONSTRUCTOR
   *******************************************************************/

  RealizeAmortizationConfirmDialog (RealizeAmortizationDialog mainDialog)
  {
    // Call the parent constructor.
    super (mainDialog);
    this.owner = mainDialog;

    // Bind eh form fields
    Row record = getBindings();

    record.addColumn ("ASIENTO", owner.generateButton);
    // Pairs the check box with TRUE as its default; RealizeAmortizationTask binds whatever value
    // the box holds as the procedure's only argument.
    addDefault (owner.generateButton, Boolean.TRUE);

    // Create the form's main panel
    GridFormPanel panel = new GridFormPanel();
    panel.setBorder (new EmptyBorder (5, 5, 5, 5));
    panel.addComponentRow (owner.generateButton);
    panel.addVerticalSpace (2);
    panel.addTextRow ("Pulse");
    panel.addIcon (Icons.acceptIcon);
    panel.addText ("para realizar la amortizaci\u00f3n del ejercicio actual.");

    // Build this dialog
    getContentPane().add (panel);
  }

  /*******************************************************************
			IMPLEMENTATION
   *******************************************************************/

  @Override
  public void onLoad()
  {
    // Close the dialog
    requestClose();

    // Create the processor task
    new RealizeAmortizationTask (owner);
  }

}
