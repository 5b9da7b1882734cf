package app.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The documents tab of the journal entry window (DocumentForm, DOCASIENTOS/FILES through
 * FRM_DOCS): the toolbar's save on a new document picks a file and uploads it in the background;
 * opening it downloads it to a temporary file (the desktop that then opens it is not in Xvfb).
 */
class DocumentFormTest {
  static FormTestApp app;

  @BeforeAll
  static void openCompany() throws Exception {
    app = FormTestApp.open();
    // As the login leaves them: the transfers open their own connection with them.
    app.setCredentials("DBA", "SQL");
  }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  /** Answers the next file chooser with the file, ahead of FormTestApp's dialog closer. */
  static void choose(File file) {
    Thread t = new Thread(() -> {
      for (int i = 0; i < 6000; i++) {
        for (Window w : Window.getWindows())
          if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponentCount() > 0
              && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
            JFileChooser c = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
            EventQueue.invokeLater(() -> { c.setSelectedFile(file); c.approveSelection(); });
            return;
          }
        try { Thread.sleep(5); } catch (InterruptedException e) { return; }
      }
    });
    t.setDaemon(true);
    t.start();
  }

  @Test
  void attachmentIsUploadedAndDownloaded() throws Exception {
    EntryFrame w = (EntryFrame) app.openForm("ASIENTOS");
    MaintenanceToolBar tb = app.getToolBar();
    PaymentMethodFormTest.type(w.headerPanel.getRecord(), "CODIGO", 1);
    PaymentMethodFormTest.click(tb.save);
    DocumentForm docs = w.gridController;
    FormTestApp.onEdt(() -> { w.setCurrentTable(docs); docs.clearTable(); });
    assertTrue(docs.isNewRecord());

    File file = File.createTempFile("factura", ".txt");
    file.deleteOnExit();
    byte[] content = "Factura 1/2026".getBytes("UTF-8");
    Files.write(file.toPath(), content);
    choose(file);
    PaymentMethodFormTest.click(tb.save);
    String name = null;
    Object code = null;
    for (int i = 0; i < 100 && name == null; i++) {
      Thread.sleep(100);
      FormTestApp.onEdt(() -> { });
      ResultSet rs = app.getConnection().createStatement().executeQuery("SELECT CODIGO,NOMBRE,FILE FROM DOCASIENTOS");
      if (rs.next()) { name = rs.getInt(1) + " " + rs.getString(2); code = rs.getObject(3); }
    }
    assertEquals("1 " + file.getName(), name, FormTestApp.dialogs());
    // One FILES row, written by FRM_DOCS through FILES (the form's FILES link only reads it).
    ResultSet files = app.getConnection().createStatement().executeQuery("SELECT CODE,NAME FROM FILES");
    assertTrue(files.next());
    assertEquals(code + " " + file.getName(), files.getObject(1) + " " + files.getString(2));
    assertTrue(!files.next());

    // Reading it back: FRM_DOCS returns the stored file, which the download writes to a
    // temporary file named after it.
    Object stored = code;
    FormTestApp.onEdt(() -> docs.getRecord().setValueByName("FILE", stored));
    docs.openConnection();
    ResultSet rs = docs.queryFileRow();
    assertEquals(file.getName(), rs.getString(DocumentForm.FILENAME_PARAM));
    File copy = docs.createTempFile(rs.getString(DocumentForm.FILENAME_PARAM));
    new FileTransfer(docs, rs.getBinaryStream(DocumentForm.FILEBLOB_PARAM), copy, rs.getInt(DocumentForm.FILESIZE_PARAM), false).run();
    assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
  }
}
