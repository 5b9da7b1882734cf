package app.ui;

public class ReceiptFormatsWindow extends FontResolver {
   DataModel model;

   public ReceiptFormatsWindow(Application application, DataModel dataModel) {
      super(application, "Formatos Recibos");
      this.model = dataModel;
      // The editor attaches itself to this window. No reference to it is kept here.
      new ReceiptFormatEditor(this);
   }

   public static CatalogReport createDescriptor(Application application) {
      return new CatalogReport(application, "Formatos Recibos", "FORRECIBOS", 2, 40);
   }
}
