package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J120 receipts (RECIBOS) opened as its menu entry does: a new receipt can be saved although its
 * key CODIGO is hidden and numbered by the procedure, and the row is written (the form once sent
 * DOCUMENTO as a line order to FRM_TABLE and Guardar stayed disabled).
 */
class ReceiptEditorTest {
  static FormTestApp app;

  @BeforeAll
  static void openCompany() throws Exception { app = FormTestApp.open(); }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  @Test
  void newReceiptIsSavedWithANumberFromTheProcedure() throws Exception {
    FormWindow w = app.openForm("RECIBOS");
    Row r = w.getCurrentTable().getRecord();
    MaintenanceToolBar tb = app.getToolBar();
    assertTrue(tb.save.isEnabled());
    PaymentMethodFormTest.type(r, "DOCUMENTO", "R-1");
    PaymentMethodFormTest.type(r, "CLIENTE", 1);
    PaymentMethodFormTest.type(r, "FECHADOC", java.sql.Date.valueOf(FormTestApp.YEAR + "-12-01"));
    PaymentMethodFormTest.type(r, "FECHAVEN", java.sql.Date.valueOf(FormTestApp.YEAR + "-12-31"));
    PaymentMethodFormTest.type(r, "IMPORTE", new java.math.BigDecimal("75.25"));
    PaymentMethodFormTest.click(tb.save);
    java.sql.ResultSet rs = app.getConnection().createStatement().executeQuery(
        "SELECT CODIGO,DOCUMENTO,CLIENTE,IMPORTE FROM RECIBOS");
    assertTrue(rs.next(), FormTestApp.dialogs());
    assertEquals("1 R-1 1 75.25", rs.getObject(1) + " " + rs.getObject(2) + " " + rs.getObject(3) + " " + rs.getObject(4));
    // The form takes back the number the procedure gave: the saved receipt is loaded, not new,
    // and can be deleted at once.
    assertEquals(1, ((Number) r.getValueByName("CODIGO")).intValue());
    assertTrue(!w.getTitle().contains("++"), w.getTitle());
    assertTrue(tb.delete.isEnabled());
    PaymentMethodFormTest.click(tb.delete);
    String shown = FormTestApp.dialogs();
    assertTrue(!app.getConnection().createStatement().executeQuery("SELECT CODIGO FROM RECIBOS").next(), shown);
  }

  /** J118: a collection reached by moving over the due dates can be deleted. */
  @Test
  void collectionReachedByNavigationCanBeDeleted() throws Exception {
    java.sql.Statement st = app.getConnection().createStatement();
    for (int i = 1; i <= 2; i++)
      st.executeUpdate("INSERT INTO COBROS (CODIGO,CLIENTE,DOCUMENTO,FECHADOC,FECHAVEN,FORMAPAGO,IMPORTE,CAMBIO,SITUACION,IMPAGASTO,RECIBIDO) VALUES ("
          + i + ",1,'F-" + i + "','01-11-" + FormTestApp.YEAR + "','1" + i + "-12-" + FormTestApp.YEAR + "',1," + i + "0,1,'0',FALSE,FALSE)");
    if (!app.getConnection().getAutoCommit()) app.getConnection().commit();
    Row r = app.openForm("COBROS").getCurrentTable().getRecord();
    MaintenanceToolBar tb = app.getToolBar();
    PaymentMethodFormTest.focus(r, "FECHAVEN");
    PaymentMethodFormTest.click(tb.last);
    assertEquals("F-2", r.getValueByName("DOCUMENTO"), FormTestApp.dialogs());
    // The toolbar follows the loaded record once its tasks have run.
    for (int i = 0; i < 50 && !tb.delete.isEnabled(); i++) FormTestApp.onEdt(() -> Thread.sleep(100));
    assertTrue(tb.delete.isEnabled());
    PaymentMethodFormTest.click(tb.delete);
    // The question is answered from another thread; the delete follows it.
    String shown = "";
    for (int i = 0; i < 50 && !(shown += FormTestApp.dialogs()).contains("borrar"); i++) Thread.sleep(100);
    FormTestApp.onEdt(() -> { });
    java.sql.ResultSet rs = st.executeQuery("SELECT DOCUMENTO FROM COBROS");
    assertTrue(rs.next() && "F-1".equals(rs.getString(1)) && !rs.next(), shown);
  }
}
