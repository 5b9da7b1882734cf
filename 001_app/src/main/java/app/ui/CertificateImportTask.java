/*
 * Reads a whole certificate file into memory and puts its bytes and file name into a
 * CertificateForm; CertificateForm.importCertificate schedules it with runLater.
 */
package app.ui;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

class CertificateImportTask implements Runnable {

   CertificateImportTask(final CertificateForm _owner, final File _file) {
      owner = _owner;
      file = _file;
   }

   @Override
   public void run() {
      InputStream inputStream = null;
      try {
         // The buffer is sized from file.length() and filled in a loop because a single read may
         // return fewer bytes. A read that returns less than 1 before the buffer is full throws
         // EOFException. An empty file yields an empty array.
         final byte[] array = new byte[(int)file.length()];
         inputStream = new FileInputStream(file);
         int read;
         for (int i = 0; i < array.length; i += read) {
            read = inputStream.read(array, i, array.length - i);
            if (read < 1) {
               throw new EOFException(file.toString());
            }
         }
         owner.keyStoreField.set(array);
         String name = file.getName();
         // Names are cut to 40 characters, the width of nameField; a 45-character name keeps its
         // first 40.
         if (name != null && name.length() > 40) {
            name = name.substring(0, 40);
         }
         owner.nameField.set(name);
      }
      catch (Throwable t) {
         final RuntimeException ex = new RuntimeException(t.getMessage());
         ex.setStackTrace(t.getStackTrace());
         throw ex;
      }
      finally {
         try {
            if (inputStream != null) {
               inputStream.close();
            }
         }
         catch (Throwable t2) {}
      }
   }

   final File file;
   final CertificateForm owner;
}
