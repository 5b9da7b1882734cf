/*
 * Performs an update on its own thread in the order checkVersions, downloadPackage, finish, then
 * hands a result to UpdateWindow.showResultLater. The remote update.txt, fetched from the address
 * in the window, gives the current version, the minimum Java, whether a backup is required and
 * which files to fetch. A local version below MINIMO fetches the full installer (SETUP) instead of
 * the incremental package (UPDATE). Downloads go through a temporary file into the application
 * directory, and .pack.gz packages are unpacked into a jar. Local settings are saved before
 * contacting the server and again at the end.
 */
package app.ui;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;

import lib.util.Version;

class UpdateDownloader extends Thread {

  /**
   * Filled by checkVersions from the remote update.txt and read by every later step, so
   * checkVersions must run first.
   */
  Properties remoteProps = new Properties();
  /**
   * Set only when the full installer was fetched. In that case finish leaves the local version
   * untouched, and the window later asks where to save this file.
   */
  File setupFile;
  final UpdateWindow parent;

  UpdateDownloader(UpdateWindow parent) {
    super();
    this.parent = parent;
  }

  @Override
  public void run() {
    try {
      checkVersions();
      downloadPackage();
      finish();
      String msg = "La actualización se ha obtenido correctamente.";
      if (setupFile != null) {
        msg += "\n\nA continuación se le preguntará dónde desea guardar el programa de instalación de la nueva versión.\n\nDespués tendrá que desinstalar la versión antigua e instalar la nueva en el mismo directorio (de la antigua).\n\nLa desinstalación de la versión antigua no borra las bases de datos... pero es muy importante tener una copia de seguridad.";
      }
      parent.showResultLater(false, setupFile, msg);
    } catch (Throwable thr) {
      // An exception from any step ends the run here. A 401 anywhere in its text is treated as
      // rejected credentials, and I/O errors get a hint about the address before the detail.
      String msg;
      if (thr.toString().indexOf("401") >= 0) {
        msg = "Acceso denegado. Compruebe el usuario y la contraseña.";
      } else {
        msg = "";
        if (thr instanceof IOException) {
          msg += "No se ha podido obtener la actualización. Compruebe la dirección.\n\n";
        }
        if (thr.getMessage() == null) {
          msg += thr.toString();
        } else {
          msg += thr.getMessage();
        }
      }
      parent.showResultLater(true, null, msg);
    }
  }

  void checkVersions() throws IOException {
    // Writing the local settings first keeps the address and credentials just confirmed in the
    // window, even if the check below fails.
    saveLocalConfig();
    InputStream in = openRemote("update.txt");
    remoteProps.load(in);
    in.close();
    String localVersionStr = parent.configProps.getProperty("VERSION", "0");
    String remoteVersionStr = remoteProps.getProperty("VERSION");
    Version localVersion = new Version(localVersionStr);
    Version javaVersion = new Version(System.getProperty("java.version"));
    Version remoteVersion = new Version(remoteVersionStr);
    Version minJava = new Version(remoteProps.getProperty("JAVA"));
    // Refuses unless the remote version is newer. When the two Version values compare equal, the
    // raw strings break the tie, so the update goes ahead only if the remote string sorts after
    // the local one.
    if (localVersion.compareTo(remoteVersion) > 0
     || (localVersion.compareTo(remoteVersion) == 0 && localVersionStr.compareTo(remoteVersionStr) >= 0)) {
      throw new RuntimeException("Ya dispone de la versión más reciente.");
    }
    if (javaVersion.compareTo(minJava) < 0) {
      throw new RuntimeException("La versión de Java '" + javaVersion + "' es antigua. Se necesita la versión '" + minJava + "'.");
    }
    // The backup demand is the mere presence of BACKUP in the remote file, whatever its value. The
    // box is ticked by the user or by a successful backup.
    if (!parent.backupDoneBox.isSelected()) {
      if (remoteProps.getProperty("BACKUP") != null) {
        throw new RuntimeException("Es necesario hacer copia de seguridad para realizar este proceso de actualización.");
      }
    }
  }

  void downloadPackage() throws IOException {
    Version localVersion = new Version(parent.configProps.getProperty("VERSION", "0"));
    Version minVersion = new Version(remoteProps.getProperty("MINIMO"));
    // True when the installed version is below MINIMO. Then the SETUP file named in the remote
    // properties is fetched and remembered in setupFile; otherwise the UPDATE file is fetched.
    boolean updateIsSetup = localVersion.compareTo(minVersion) < 0;
    String fileName = remoteProps.getProperty(updateIsSetup ? "SETUP" : "UPDATE");
    File file = new File(AppLocation.getDirectory() + fileName);
    // Checked before anything is written, so a remote file name such as ../other.jar is rejected
    // instead of placing a file outside the application directory.
    checkInsideDirectory(file);
    if (updateIsSetup) setupFile = file;
    downloadFile(fileName, file);
    if (fileName.endsWith(".pack.gz")) {
      unpackPack200(file);
    }
  }

  private static void checkInsideDirectory(File file) throws IOException {
    String base = new File(AppLocation.getDirectory()).getCanonicalPath();
    // The trailing separator makes a sibling such as /opt/app2/x fail the prefix test against base
    // /opt/app/.
    if (!base.endsWith(File.separator)) base += File.separator;
    if (!file.getCanonicalPath().startsWith(base)) {
      throw new RuntimeException("Nombre de archivo no válido: " + file.getName());
    }
  }

  void downloadFile(String fileName, File localFile) throws IOException {
    // The download lands in name_part first, so a broken transfer never replaces the existing
    // file. The swap happens only after the stream closed without error.
    File tempFile = new File(localFile.getPath() + "_part");
    try (InputStream in = openRemote(fileName);
         OutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile))) {
      long millis = 0;
      int totalBytes = 0;
      byte[] buff = new byte[4096];
      int len;
      while ((len = in.read(buff)) >= 0) {
        totalBytes += len;
        out.write(buff, 0, len);
        long now = System.currentTimeMillis();
        // Status text is refreshed at most about three times a second; millis starts at zero, so
        // the first chunk is shown.
        if (now - millis > 333) {
          millis = now;
          int k = totalBytes / 1024;
          parent.statusLabel.setText("Obteniendo '" + fileName + "'... " + k + " K");
        }
      }
    }
    // A failed delete counts only if the file still exists, so a first-time download with no old
    // file passes.
    if (!localFile.delete() && localFile.exists()) {
      throw new RuntimeException("No se ha podido actualizar el archivo " + localFile);
    }
    if (!tempFile.renameTo(localFile)) {
      throw new RuntimeException("No se ha podido actualizar el archivo " + localFile);
    }
  }

  void unpackPack200(File file) throws IOException {
    String path = file.getPath();
    int endIndex = path.indexOf(".pack.gz");
    // For /app/lib.pack.gz this yields /app/lib_update.jar. The intermediate /app/lib.pack is
    // deleted in the finally block whether unpacking succeeds or not.
    String newFileName = path.substring(0, endIndex) + "_update.jar";
    // The unpacker gets the .pack file: given the GZIPInputStream it rereads the .pack.gz under
    // it, and a .pack that the packer gzipped comes out as an empty jar. It gets it as a stream
    // that is no File, FileInputStream or FilterInputStream, whose fields it would read by
    // reflection (closed to a program started without --add-opens java.base/java.io).
    File packFile = new File(path.substring(0, endIndex) + ".pack");
    try {
      try (InputStream in = new GZIPInputStream(new BufferedInputStream(new FileInputStream(file)))) {
        Files.copy(in, packFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      try (JarOutputStream out = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(newFileName)))) {
        parent.statusLabel.setText("Desempaquetando...");
        try (InputStream in = Files.newInputStream(packFile.toPath())) {
          Pack200.newUnpacker().unpack(in, out);
        }
      }
    } finally {
      packFile.delete();
    }
  }

  InputStream openRemote(String aResource) throws IOException {
    // The status names the resource before the connection opens, so a slow connection shows what
    // is being fetched.
    parent.statusLabel.setText("Obteniendo '" + aResource + "'...");
    String address = parent.addressField.getText();
    String login = (String) parent.loginField.get();
    String password = (String) parent.passwordField.get();
    if (address.length() == 0) {
      throw new RuntimeException("No se ha indicado la dirección.");
    }
    if (!address.endsWith("/")) address += '/';
    String ap = address + aResource;
    // Credentials become login:password, or login: when no password is set, and stay empty without
    // a login.
    StringBuilder sb = new StringBuilder();
    if (login != null) {
      sb.append(login);
      sb.append(':');
      if (password != null) sb.append(password);
    }
    String prefix = "ftp://";
    if (ap.startsWith(prefix) && sb.length() > 0) {
      ap = prefix + sb + "@" + ap.substring(prefix.length());
    }
    URLConnection conn = new URL(ap).openConnection();
    // For http and https they go in a Basic Authorization header as Base64 of the same
    // login:password text. The header is added even when that text is empty.
    if (ap.startsWith("http://") || ap.startsWith("https://")) {
      String pw = java.util.Base64.getEncoder().encodeToString(sb.toString().getBytes());
      conn.setRequestProperty("Authorization", "Basic " + pw);
    }
    return new BufferedInputStream(conn.getInputStream());
  }

  void finish() throws IOException {
    // Only an incremental update records the remote TITULO, DIRECCION, VERSION and COMMIT locally;
    // after an installer download the local version is left as it was. A missing TITULO, DIRECCION
    // or VERSION in the remote file makes setProperty throw, and the run is reported as failed.
    if (setupFile == null) {
      parent.configProps.setProperty("TITULO", remoteProps.getProperty("TITULO"));
      parent.configProps.setProperty("DIRECCION", remoteProps.getProperty("DIRECCION"));
      parent.configProps.setProperty("VERSION", remoteProps.getProperty("VERSION"));
      if (remoteProps.getProperty("COMMIT") != null) {
        parent.configProps.setProperty("COMMIT", remoteProps.getProperty("COMMIT"));
      }
    }
    saveLocalConfig();
  }

  void saveLocalConfig() throws IOException {
    // update.txt is written as plain properties and update.usr through a deflater. loadConfig
    // reads update.usr back with an InflaterInputStream, so the two formats must change together.
    OutputStream out = new BufferedOutputStream(new FileOutputStream(UpdateWindow.updateFile));
    parent.configProps.store(out, null);
    out.close();
    out = new DeflaterOutputStream(new BufferedOutputStream(new FileOutputStream(UpdateWindow.userFile)));
    parent.userProps.store(out, null);
    out.close();
  }

}
