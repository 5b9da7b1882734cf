package app.ui;

public class ChequeFormatsWindow extends AppWindow {
   public ChequeFormatsWindow(Application application) {
      super(application);
      this.setFrameIcon(Icons.configureIcon);
      // The editor adds its own tabs to this window's content pane.
      new ChequeFormatEditor(this);
   }

   public static CatalogReport createDescriptor(Application application) {
      return new CatalogReport(application, "Formatos de Cheques y Pagarés", "FORTALONARIO", 2, 40);
   }
}
