/*
 * Tests the ledger enquiry and the review of an account's lines on the demo company. Before any
 * test, two entries dated the 15th of March are imported and committed. Entry 1 moves 100.00
 * between 5700000000 and 1000000000; entry 2 moves 40.50 between 5720000000 and 7000000000. Each
 * test types an account into a header, saves through the toolbar, and reads the current row of the
 * lines grid.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static apl.cont.call.DemoCompany.line;

import java.math.BigDecimal;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lib.util.XDate;
import apl.cont.call.DemoCompany;

/**
 * The ledger enquiry shows the lines of the account typed in its header, entries imported
 * through APUNTES_IMPORTAR as the import window sends them.
 */
class LedgerFrameTest {
  static FormTestApp app;

  @BeforeAll
  static void openCompany() throws Exception {
    app = FormTestApp.open();
    // YEAR * 10000 + 315 packs the year, month 03 and day 15 into one yyyymmdd number.
    XDate march = new XDate(FormTestApp.YEAR * 10000 + 315);
    // Entry 1 names each side's counter-account; entry 2 leaves it null.
    DemoCompany.importLines(app.getConnection(), line(1, march, "5700000000", "D", "100.00", "1000000000"),
        line(1, march, "1000000000", "H", "100.00", "5700000000"),
        line(2, march, "5720000000", "D", "40.50", null), line(2, march, "7000000000", "H", "40.50", null));
    app.getConnection().commit();
  }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  /**
   * Makes the header current and types the account. It saves, then polls up to 30 times until the
   * lines grid has rows. It returns "CUENTA/ASIENTO" of the current line, or null if there is
   * none.
   */
  static Object shown(LedgerFrame w, String account) throws Exception {
    FormTestApp.onEdt(() -> w.setCurrentTable(w.queryForm));
    PaymentMethodFormTest.type(w.queryForm.getRecord(), "CODIGO", account);
    PaymentMethodFormTest.click(app.getToolBar().save);
    for (int i = 0; i < 30 && !w.entryLines.getTable().hasRows(); i++) FormTestApp.onEdt(() -> Thread.sleep(100));
    Row row = w.entryLines.getTable().getCurrentRow();
    return row == null ? null : row.getValueByName("CUENTA") + "/" + row.getValueByName("ASIENTO");
  }

  @Test
  void eachTypedAccountShowsItsOwnLinesAndAnUnknownOneIsReported() throws Exception {
    LedgerFrame w = (LedgerFrame) app.openForm("ApuntesCuentas");
    assertEquals("5720000000/2", shown(w, "5720000000"));
    assertEquals("5700000000/1", shown(w, "5700000000"));
    // 5700000000 has only the 100.00 debit of entry 1, so its balance is 100.00.
    assertEquals(new BigDecimal("100.00"), w.queryForm.balanceField.get());
    // An unknown account is reported, not inserted into CUENTAS with the values shown before.
    FormTestApp.dialogs();
    FormTestApp.onEdt(() -> w.setCurrentTable(w.queryForm));
    FormTestApp.onEdt(() -> w.queryForm.getRecord().setValueByName("CODIGO", "5799999999"));
    // Enter on the account field clicks the toolbar's save button.
    PaymentMethodFormTest.click(app.getToolBar().save);
    String shown = "";
    for (int i = 0; i < 30 && shown.isEmpty(); i++) { Thread.sleep(100); shown = FormTestApp.dialogs(); }
    assertTrue(shown.contains("No se ha encontrado el registro."), shown);
    // The unknown code must not have been written to CUENTAS by the save.
    assertFalse(app.getConnection().createStatement()
        .executeQuery("SELECT CODIGO FROM CUENTAS WHERE CODIGO='5799999999'").next());
  }

  @Test
  void aMoveFromTheAccountFieldShowsTheLinesOfTheAccountReached() throws Exception {
    LedgerFrame w = (LedgerFrame) app.openForm("ApuntesCuentas");
    assertEquals("5720000000/2", shown(w, "5720000000"));
    // The lines are current; the toolbar moves the header from its account field all the same.
    PaymentMethodFormTest.focus(w.queryForm.getRecord(), "CODIGO");
    // The expected result is the header moving to 1000000000 and the grid showing that account's
    // line of entry 1.
    PaymentMethodFormTest.click(app.getToolBar().first);
    // A fixed wait of 30 event-thread sleeps of 100 ms, with no early exit.
    for (int i = 0; i < 30; i++) FormTestApp.onEdt(() -> Thread.sleep(100));
    // Captured dialog text is the failure message.
    assertEquals("1000000000", w.queryForm.getRecord().getValueByName("CODIGO"), FormTestApp.dialogs());
    Row row = w.entryLines.getTable().getCurrentRow();
    assertEquals("1000000000/1", row.getValueByName("CUENTA") + "/" + row.getValueByName("ASIENTO"));
  }

  /** The review of an account's lines shows the lines of each account typed in turn. */
  @Test
  void theReviewShowsTheLinesOfEachAccountTyped() throws Exception {
    ReviewFrame w = (ReviewFrame) app.openForm("ApuntesRepasar");
    // Each account in turn must leave the grid's current line on that account, not on the one
    // typed before it.
    for (String account : new String[] {"5720000000", "5700000000"}) {
      FormTestApp.onEdt(() -> w.setCurrentTable(w.reviewForm));
      PaymentMethodFormTest.type(w.reviewForm.getRecord(), "CODIGO", account);
      PaymentMethodFormTest.click(app.getToolBar().save);
      for (int i = 0; i < 30; i++) FormTestApp.onEdt(() -> Thread.sleep(100));
      assertEquals(account, w.entryLines.getTable().getCurrentRow().getValueByName("CUENTA"), FormTestApp.dialogs());
    }
  }
}
