/*
 * Starts UpdateLauncher with nine positional values and reads back the update.txt it writes in the
 * working directory, checking which keys are stored. The file is deleted afterwards.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * "update" with its nine values writes the descriptor update.txt that the updater
 * reads back from the server; "null" leaves a value out.
 */
class UpdateWindowTest {

  @Test
  void nineValuesWriteTheUpdateDescriptor() throws Exception {
    File file = new File("update.txt");
    try {
      // The seventh value is the text "null", so the launcher leaves that entry out of the file.
      UpdateLauncher.launch(new String[] {"Contabilidad", "http://127.0.0.1:8080/cont", "7.1", "7.0",
          "17", "SI", "null", "ContL.pack.gz", "setup.exe"});
      Properties p = new Properties();
      try (FileInputStream in = new FileInputStream(file)) {
        p.load(in);
      }
      assertEquals("Contabilidad", p.getProperty("TITULO"));
      assertEquals("http://127.0.0.1:8080/cont", p.getProperty("DIRECCION"));
      assertEquals("7.1", p.getProperty("VERSION"));
      assertEquals("ContL.pack.gz", p.getProperty("UPDATE"));
      assertNull(p.getProperty("COMMIT"));
      // Nine values minus the one left out give the eight keys stored; COMMIT is absent.
      assertEquals(8, p.size());
    } finally {
      file.delete();
    }
  }
}
