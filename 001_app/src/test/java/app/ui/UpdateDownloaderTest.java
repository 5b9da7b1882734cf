/*
 * Runs a full update round against a temporary directory, given to both descriptors by its file
 * URI as the update address. The remote update.txt offers 7.1 and asks for a backup, and the local
 * one is at 7.0. The downloader is called in the order checkVersions, downloadPackage, finish. The
 * check fails until the backup box is ticked, and every local file it touches is deleted in the
 * finally block.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

import apl.cont.call.DemoCompany;

/**
 * The update window (display needed) fetches update.txt from its address, refuses while the
 * update asks for a backup that is not confirmed, then downloads the .pack.gz, unpacks it (Pack200
 * of commons-compress) into ContL_update.jar for Cont4's next start and keeps the new version.
 */
class UpdateDownloaderTest {

  @Test
  void thePublishedPackBecomesTheWaitingUpdateJar() throws Exception {
    File remote = Files.createTempDirectory("update").toFile();
    // These are the local descriptor files and the downloaded and unpacked files; the finally
    // block deletes them whether the test passes or fails.
    File[] local = {UpdateWindow.updateFile, UpdateWindow.userFile, new File("ContL.pack.gz"),
        new File("ContL_update.jar")};
    UpdateWindow window = null;
    try {
      // With BACKUP=SI the remote descriptor needs the backup to be confirmed, and MINIMO 7.0 is
      // met by the local version.
      store(new File(remote, "update.txt"), "TITULO", "Contabilidad", "VERSION", "7.1", "MINIMO", "7.0",
          "JAVA", "17", "BACKUP", "SI", "UPDATE", "ContL.pack.gz", "SETUP", "setup.exe",
          "DIRECCION", remote.toURI().toString());
      // Published as prg.Unpack does: the .pack that the packer gzips, gzipped once more.
      try (InputStream in = getClass().getResourceAsStream("ContL.pack.gz");
          OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(remote, "ContL.pack.gz")))) {
        in.transferTo(out);
      }
      // The local version 7.0 is below the remote 7.1, so checkVersions finds an update to fetch.
      store(UpdateWindow.updateFile, "TITULO", "Contabilidad", "VERSION", "7.0",
          "DIRECCION", remote.toURI().toString());
      window = new UpdateWindow();
      UpdateDownloader downloader = new UpdateDownloader(window);

      // The first check throws because the backup box is still unticked.
      RuntimeException x = assertThrows(RuntimeException.class, downloader::checkVersions);
      assertTrue(x.getMessage().startsWith("Es necesario hacer copia de seguridad"), x.getMessage());
      window.backupDoneBox.setSelected(true);
      downloader.checkVersions();
      downloader.downloadPackage();
      downloader.finish();

      // local[3] is ContL_update.jar; its VERSION.txt shows that the unpacked jar is the 7.1
      // package.
      try (JarFile jar = new JarFile(local[3])) {
        assertEquals("Contabilidad 7.1\n", new String(jar.getInputStream(jar.getEntry("VERSION.txt")).readAllBytes()));
      }
      Properties kept = new Properties();
      try (FileInputStream in = new FileInputStream(UpdateWindow.updateFile)) {
        kept.load(in);
      }
      assertEquals("7.1", kept.getProperty("VERSION"));
      // A new downloader now reads 7.1 locally, the same as the remote version, so the check
      // reports there is nothing newer.
      x = assertThrows(RuntimeException.class, new UpdateDownloader(window)::checkVersions);
      assertEquals("Ya dispone de la versión más reciente.", x.getMessage());
    } finally {
      if (window != null) window.dispose();
      for (File f : local) f.delete();
      DemoCompany.deleteTree(remote);
    }
  }

  private static void store(File file, String... keysAndValues) throws Exception {
    Properties p = new Properties();
    // Arguments are read in key and value pairs; with an odd count, the last key has no value and
    // the index i + 1 goes out of bounds.
    for (int i = 0; i < keysAndValues.length; i += 2) p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
    try (FileOutputStream out = new FileOutputStream(file)) {
      p.store(out, null);
    }
  }
}
