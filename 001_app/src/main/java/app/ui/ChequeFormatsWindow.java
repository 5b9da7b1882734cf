/*
 * Opens a window whose content is built by a ChequeFormatEditor, and creates a lookup dialog over
 * the FORTALONARIO table.
 */
package app.ui;

public class ChequeFormatsWindow extends FormWindow {
   public ChequeFormatsWindow(Application application) {
      super(application);
      this.setFrameIcon(Icons.configureIcon);
      new ChequeFormatEditor(this);
   }

   public static LookupDialog createDescriptor(Application application) {
      return new LookupDialog(application, "Formatos de Cheques y Pagarés", "FORTALONARIO", 2, 40);
   }
}
