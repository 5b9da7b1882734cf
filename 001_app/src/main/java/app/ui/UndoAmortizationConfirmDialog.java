/*
 * Confirmation form for undoing the current year's depreciation, with no input fields, only a
 * prompt to press accept. When loaded, it closes itself and then creates an UndoAmortizationTask
 * for the owning dialog. That task calls AMORTIZ_DESHACER and shows each returned row as progress.
 */
package app.ui;

import javax.swing.border.EmptyBorder;

class UndoAmortizationConfirmDialog extends DbActionDialog
{
  /*******************************************************************
			VARIABLES
   *******************************************************************/

  final UndoAmortizationDialog owner;


  /*******************************************************************
			CONSTRUCTOR
   *******************************************************************/

  UndoAmortizationConfirmDialog (UndoAmortizationDialog mainDialog)
  {
    // Call the parent constructor.
    super (mainDialog);
    this.owner = mainDialog;

    // Create the form's main panel
    GridFormPanel panel = new GridFormPanel();
    panel.setBorder (new EmptyBorder (5, 5, 5, 5));
    panel.addTextNext ("Pulse");
    panel.addIconNext (Icons.acceptIcon);
    panel.addTextNext ("para deshacer la amortizaci\u00f3n del ejercicio actual.");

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
    new UndoAmortizationTask (owner);
  }

}
