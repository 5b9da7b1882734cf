/*
 * Builds the client payments dialog: it keeps the accounting parameters it receives and attaches a
 * CollectionPanel, created with this dialog as its owner.
 */
package app.ui;

public class ClientPaymentsDialog extends DbAction
{
  /*****************************************************************
			VARIABLES
   *****************************************************************/

  AccountingParams	empresa;
  CollectionPanel	paymentsPanel;


  /*****************************************************************
			CONSTRUCTOR
   *****************************************************************/

  public ClientPaymentsDialog (Application parent,
      AccountingParams empresa)
  {
    // Call the parent constructor
    super (parent, "Realizaci\u00f3n de Pagos a Clientes");
    // Stored before the panel is created, so empresa is already set when CollectionPanel receives
    // this dialog.
    this.empresa = empresa;

    // Create the form panel
    paymentsPanel = new CollectionPanel (this);
  }

}
