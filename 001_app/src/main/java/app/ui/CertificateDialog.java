/*
 * Window that owns the certificate form and caches the option menu and the details dialog that the
 * form creates on demand.
 */
package app.ui;

public class CertificateDialog extends FormWindow {

   public CertificateDialog(final Application application) {
      super(application);
      setResizable(true);
      certificateForm = new CertificateForm(this);
   }

   CertificateForm              certificateForm;
   OptionDialog                 menu;
   CertificateDetailsDialog     detailsDialog;
}
