/*
 * Opens a resizable window whose form is built by ChequeFormatForm, and creates a lookup dialog
 * over the FORTALONCARTA table for picking cheque letter formats.
 */
package app.ui;

public class ChequeLetterFormatsWindow extends FormWindow {
   public ChequeLetterFormatsWindow(Application application) {
      super(application);
      this.setResizable(true);
      this.setFrameIcon(Icons.configureIcon);
      new ChequeFormatForm(this);
   }

   public static LookupDialog createDescriptor(Application application) {
      return new LookupDialog(application, "Formatos de Cartas de Cheques y Pagarés", "FORTALONCARTA", 2, 40);
   }
}
