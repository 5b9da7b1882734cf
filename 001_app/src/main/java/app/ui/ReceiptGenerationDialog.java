/*
 * Action that opens the receipt-from-invoices form, keeping the accounting parameters the form
 * reads for its year default.
 */
package app.ui;

public class ReceiptGenerationDialog extends DbAction {
  AccountingParams options;

  public ReceiptGenerationDialog(Application kernel,
      AccountingParams parameters) {
    super(kernel, "Generación de Recibos desde Facturas");
    this.options = parameters;
    new ReceiptGenerationForm(this);
  }
}
