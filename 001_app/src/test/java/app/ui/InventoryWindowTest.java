/*
 * Drives the inventory window through the toolbar's save button on the demo company, opened once
 * for the class and closed after it. One test saves lines under an account and reads INVENCAB's
 * total. The other runs the import worker on a temporary file and reads what INVENCAB holds
 * afterwards.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An account typed in the inventory window takes its lines; each saved line adds to the
 * account's total (INVENCAB) and a line without a name is refused.
 */
class InventoryWindowTest {
  static FormTestApp app;

  @BeforeAll
  static void openCompany() throws Exception { app = FormTestApp.open(); }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  /**
   * Sets a line's name, quantity and price on the event thread, then saves it. A null name is used
   * to provoke the required-field message.
   */
  static void line(InventoryWindow w, String name, String quantity, String price) throws Exception {
    Row r = w.lineForm.getRecord();
    FormTestApp.onEdt(() -> {
      r.setValueByName("NOMBRE", name);
      r.setValueByName("CANTIDAD", new BigDecimal(quantity));
      r.setValueByName("PRECIO", new BigDecimal(price));
    });
    PaymentMethodFormTest.click(app.getToolBar().save);
  }

  @Test
  void linesAreSavedWithTheirAccountTotal() throws Exception {
    InventoryWindow w = (InventoryWindow) app.openForm("INVENCAB");
    PaymentMethodFormTest.type(w.accountForm.getRecord(), "CUENTA", "5720000000");
    PaymentMethodFormTest.click(app.getToolBar().save);
    // Saving the account header is expected to make the line form current; the loop polls up to 30
    // times, about 100 ms each.
    for (int i = 0; i < 30 && w.getCurrentTable() != w.lineForm; i++) FormTestApp.onEdt(() -> Thread.sleep(100));
    // Discards dialog text captured so far, so the wait below sees only the refusal of the
    // nameless line.
    FormTestApp.dialogs();
    line(w, null, "1", "1");
    String shown = "";
    // Polls up to about 3 s until the background dialog closer has captured some text.
    for (int i = 0; i < 30 && shown.isEmpty(); i++) { Thread.sleep(100); shown = FormTestApp.dialogs(); }
    assertTrue(shown.contains("Es necesario introducir: Nombre"), shown);
    line(w, "Banco A", "1.00", "30.00");
    line(w, "Banco B", "2.00", "5.25");
    ResultSet rs = app.getConnection().createStatement().executeQuery(
        "SELECT TOTAL FROM INVENCAB WHERE CUENTA='5720000000'");
    assertTrue(rs.next());
    // 1.00 × 30.00 + 2.00 × 5.25 = 30.00 + 10.50 = 40.50; the refused line adds nothing.
    assertEquals(new BigDecimal("40.50"), rs.getBigDecimal(1));
    // An account without inventory typed after it starts without lines and at a total of its own.
    FormTestApp.onEdt(() -> w.setCurrentTable(w.accountForm));
    PaymentMethodFormTest.type(w.accountForm.getRecord(), "CUENTA", "4300000000");
    FormTestApp.onEdt(() -> assertFalse(w.lineForm.getTable().hasRows()));
    PaymentMethodFormTest.click(app.getToolBar().save);
    rs = app.getConnection().createStatement().executeQuery("SELECT TOTAL FROM INVENCAB WHERE CUENTA='4300000000'");
    assertTrue(rs.next());
    // signum 0 checks for zero whatever the scale of the stored total.
    assertEquals(0, rs.getBigDecimal(1).signum());
  }

  @Test
  void importDeletingTheCurrentInventoryReplacesIt() throws Exception {
    // The import with "Borrar el Inventario Contable Actual": a DELETE without WHERE empties INVENCAB.
    app.getConnection().createStatement().executeUpdate("INSERT INTO INVENCAB (CUENTA,TOTAL) VALUES ('4100000000',9)");
    // The committed row of another account must be gone after the import for the test to pass.
    app.getConnection().commit();
    java.io.File file = java.io.File.createTempFile("inventario", ".txt");
    // Lines in groups of four: account, name, quantity, price, with comma decimals. 2,00 × 10,00 +
    // 1,00 × 3,50 = 23.50 under 5700000000.
    java.nio.file.Files.write(file.toPath(), java.util.List.of("5700000000", "Caja fuerte", "2,00", "10,00", "5700000000", "Mesa", "1,00", "3,50"));
    FormTestApp.await(() -> new InventoryImportWorker(new InventoryImportWindow(app, app.dataModel), file.getPath(), false, true));
    file.delete();
    // The captured dialog text is the failure message, so an import error shows in the report.
    assertEquals("5700000000 23.50 ", PartyCardsTest.rows(app.getConnection(), "SELECT CUENTA,TOTAL FROM INVENCAB"), FormTestApp.dialogs());
  }
}
