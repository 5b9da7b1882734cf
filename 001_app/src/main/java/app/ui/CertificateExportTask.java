/*
 * Writes the stored keystore bytes of a CertificateForm to the file chosen by the user;
 * CertificateForm.exportCertificate schedules it with runLater.
 */
package app.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

class CertificateExportTask implements Runnable {

   CertificateExportTask(final CertificateForm _owner, final File _file) {
      owner = _owner;
      file = _file;
   }

   @Override
   public void run() {
      OutputStream outputStream = null;
      try {
         outputStream = new FileOutputStream(file);
         final byte[] bytes = (byte[])owner.keyStoreField.get();
         outputStream.write(bytes, 0, bytes.length);
      }
      catch (Throwable t) {
         final RuntimeException ex = new RuntimeException(t.getMessage());
         ex.setStackTrace(t.getStackTrace());
         throw ex;
      }
      finally {
         try {
            if (outputStream != null) {
               outputStream.close();
            }
         }
         catch (Throwable t2) {}
      }
   }

   final File file;
   final CertificateForm owner;
}
