package app.ui;

/**
 * Opens ReceiptGenerationForm; options supplies the default year.
 */
public class ReceiptGenerationDialog extends ActionBase {
  DataModel options;

  public ReceiptGenerationDialog(Application kernel,
      DataModel parameters) {
    super(kernel, "Generación de Recibos desde Facturas");
    this.options = parameters;
    new ReceiptGenerationForm(this);
  }
}
