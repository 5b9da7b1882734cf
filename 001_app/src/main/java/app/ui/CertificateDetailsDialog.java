/*
 * Asks for the password of the PKCS12 certificate held by CertificateForm and, when accepted,
 * writes the certificate's validity dates and subject into that form's details area. The
 * constructor builds a single password row. init does the work and reads the raw bytes from
 * owner.certificateForm.keyStoreField, so a certificate must already have been imported or loaded.
 * Every failure reaches the caller as one SQLException that asks the user to check the password.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.SQLException;

import javax.swing.JComponent;

import lib.util.XDate;

class CertificateDetailsDialog extends DbDialog {

   CertificateDetailsDialog(final CertificateDialog o) {
      super(o.getOwnerWindow(), "Certificado Digital - Detalles");
      this.passwordField = new MaskedPasswordField(20);
      owner = o;
      // The dialog closes on accept; CertificateForm keeps this instance on the owning dialog and
      // shows it again on later requests.
      setCerrarAlAceptar(true);
      final FormPanel formPanel = new FormPanel();
      formPanel.setBorder(new LabeledBorder());
      formPanel.addLabeledIcon("Contrase\u00f1a:", this.passwordField, Icons.acceptIcon);
      this.getContentPane().add(formPanel);
      this.addEnterKeyListener((JComponent) this.passwordField);
   }

   @Override
   public void init() {
      try {
         final KeyStore instance = KeyStore.getInstance("PKCS12");
         final byte[] bytes = (byte[])owner.certificateForm.keyStoreField.get();
         final InputStream inputStream = new ByteArrayInputStream(bytes);
         instance.load(inputStream, this.passwordField.getPassword());
         inputStream.close();
         // Only the first alias is read; an empty store makes nextElement throw, and the catch
         // below reports that as a password error.
         final X509Certificate certificate = (X509Certificate)instance.getCertificate(instance.aliases().nextElement());
         final StringBuilder sb = new StringBuilder();
         sb.append("V\u00e1lido desde: ");
         sb.append(XDate.get(certificate.getNotBefore()).getDMY());
         sb.append("\nV\u00e1lido hasta: ");
         sb.append(XDate.get(certificate.getNotAfter()).getDMY());
         sb.append("\n\n");
         sb.append(certificate.getSubjectX500Principal().getName());
         // A space is added after each comma in the distinguished name, so CN=X,O=Y is shown as
         // CN=X, O=Y.
         owner.certificateForm.detailsArea.set((Object) sb.toString().replace(",", ", "));
      }
      catch (Exception ex) {
         // Any exception here, from a wrong password to missing bytes, gets the same message, and
         // the original stack trace is copied onto it.
         final SQLException ex2 = new SQLException("Acceso denegado.\nCompruebe la contrase\u00f1a.\n#StackTrace#\n" + ex.toString());
         ex2.setStackTrace(ex.getStackTrace());
         throw rethrow(ex2);
      }
   }

   // Throws the checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
      throw (T) thrown;
   }

   private MaskedPasswordField passwordField;
   final CertificateDialog owner;
}
