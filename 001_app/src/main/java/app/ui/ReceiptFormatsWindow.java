/*
 * Opens the receipt-formats window and holds the AccountingParams model that the editor reads. The
 * model is assigned before ReceiptFormatEditor is created, so it is already set when the editor
 * reads owner.model.
 */
package app.ui;

public class ReceiptFormatsWindow extends ReportFormatsWindow {
   AccountingParams model;

   public ReceiptFormatsWindow(Application application, AccountingParams dataModel) {
      super(application, "Formatos Recibos");
      this.model = dataModel;
      new ReceiptFormatEditor(this);
   }

   public static LookupDialog createDescriptor(Application application) {
      return new LookupDialog(application, "Formatos Recibos", "FORRECIBOS", 2, 40);
   }
}
