package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.math.BigDecimal;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The journal entry window (ASIENTOS, a header form with a grid of lines) opened as its
 * menu entry does: an account code of a line fills its name from CUENTAS, and the toolbar's
 * search button opens the accounts search dialog for it.
 */
// The window is opened once: the entry test starts it on a fresh company.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EntryFrameTest {
  static FormTestApp app;

  @BeforeAll
  static void openCompany() throws Exception { app = FormTestApp.open(); }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  @Test
  void accountCodeFillsItsNameAndOpensItsSearchDialog() throws Exception {
    EntryFrame w = (EntryFrame) app.openForm("ASIENTOS");
    EntryLinesPanel lines = w.linesPanel;
    Row r = lines.getRecord();
    FormTestApp.onEdt(() -> w.setCurrentTable(lines));
    PaymentMethodFormTest.type(r, "CUENTA", "5720000000");
    java.lang.reflect.Field f = EntryLinesPanel.class.getDeclaredField("descriptionField");
    f.setAccessible(true);
    assertEquals("Bancos e instituciones de crédito c/c vista, euros", ((CodeTextField) f.get(lines)).get());

    PaymentMethodFormTest.focus(r, "CUENTA");
    EventQueue.invokeLater(app.getToolBar().search::doClick);
    LookupDialog shown = null;
    for (int i = 0; i < 50 && shown == null; i++) {
      Thread.sleep(100);
      for (Window d : Window.getWindows())
        if (d instanceof LookupDialog && d.isShowing()) shown = (LookupDialog) d;
    }
    assertTrue(shown != null, "no search dialog");
    LookupDialog d = shown;
    FormTestApp.onEdt(() -> d.setVisible(false));
    assertEquals(d, app.getSearchDialog("CUENTASMOV"));
  }

  static String lines() throws Exception {
    java.sql.ResultSet rs = app.getConnection().createStatement().executeQuery("SELECT ASIENTO,LINEA,CUENTA FROM APUNTES");
    String s = "";
    while (rs.next()) s += rs.getObject(1) + "/" + rs.getObject(2) + "=" + rs.getObject(3) + " ";
    return s.trim();
  }

  /** Types a line's account and its debit amount. */
  static void line(EntryLinesPanel lines, String account, String amount) throws Exception {
    PaymentMethodFormTest.type(lines.getRecord(), "CUENTA", account);
    FormTestApp.onEdt(() -> { lines.debitFlag.set(Boolean.TRUE); lines.amountField.set(new BigDecimal(amount)); });
  }

  @Test
  @Order(1)
  void newEntryNumberedAndTwoLinesInsertedAndOneDeleted() throws Exception {
    EntryFrame w = (EntryFrame) app.openForm("ASIENTOS");
    EntryLinesPanel lines = w.linesPanel;
    MaintenanceToolBar tb = app.getToolBar();
    Row r = lines.getRecord();
    // The empty window stays on the entry so its number can be typed; a number not found is a
    // new entry, whose save hands the window to its lines. The line number is left to FRM_APUNTES.
    assertEquals(w.headerPanel, w.getCurrentTable());
    PaymentMethodFormTest.type(w.headerPanel.getRecord(), "CODIGO", 1);
    PaymentMethodFormTest.click(tb.save);
    assertEquals(lines, w.getCurrentTable());
    assertTrue(tb.save.isEnabled());
    line(lines, "5720000000", "100.00");
    PaymentMethodFormTest.click(tb.save);
    // A saved new line leaves the form on the next new line, as typing an entry in the window does.
    assertTrue(lines.isNewRecord());
    line(lines, "4300000000", "50.00");
    PaymentMethodFormTest.click(tb.save);
    assertEquals("1/1=5720000000 1/2=4300000000", lines());
    // Back on the grid, its current row is the line just saved, with the number FRM_APUNTES gave
    // it; the toolbar deletes it.
    FormTestApp.onEdt(() -> lines.getTable().focusCurrentCell());
    assertEquals(2, r.getValueByName("LINEA"));
    PaymentMethodFormTest.click(tb.delete);
    assertTrue(FormTestApp.dialogs().contains("¿Desea borrar el registro actual?"));
    assertEquals("1/1=5720000000", lines());
    // Cambiar Clave renumbers the entry by UPDATE CASCADE on its own table; its line follows.
    Row key = new Row();
    key.addColumn("CODIGO", new IntegerField(6));
    key.setValueByName("CODIGO", 5);
    FormTestApp.onEdt(() -> w.headerPanel.cascadeUpdate(key));
    assertEquals("5/1=5720000000", lines());
  }

  @Test
  @Order(2)
  void typedEntryNumberShowsItsOwnLines() throws Exception {
    EntryFrame w = (EntryFrame) app.openForm("ASIENTOS");
    EntryLinesPanel lines = w.linesPanel;
    MaintenanceToolBar tb = app.getToolBar();
    FormTestApp.onEdt(() -> w.setCurrentTable(w.headerPanel));
    PaymentMethodFormTest.type(w.headerPanel.getRecord(), "CODIGO", 6);
    PaymentMethodFormTest.click(tb.save);
    line(lines, "4300000000", "20.00");
    PaymentMethodFormTest.click(tb.save);
    assertEquals("5/1=5720000000 6/1=4300000000", lines());
    // Entry 6, typed while entry 5 (100.00) was shown, totals only its own line.
    java.sql.ResultSet rs = app.getConnection().createStatement().executeQuery("SELECT DEBE FROM ASIENTOS WHERE CODIGO=6");
    assertTrue(rs.next());
    assertEquals(new BigDecimal("20.00"), rs.getBigDecimal(1));
    // Typing entry 5 in the header (after entry 6 was shown) brings its own line to the grid.
    FormTestApp.onEdt(() -> w.setCurrentTable(w.headerPanel));
    PaymentMethodFormTest.type(w.headerPanel.getRecord(), "CODIGO", 5);
    FormTestApp.onEdt(() -> { });
    assertEquals("5720000000", lines.getTable().getCurrentRow().getValueByName("CUENTA"));
  }

  @Test
  @Order(3)
  void lineAddedToEntryReachedWithFirst() throws Exception {
    EntryFrame w = (EntryFrame) app.openForm("ASIENTOS");
    EntryLinesPanel lines = w.linesPanel;
    MaintenanceToolBar tb = app.getToolBar();
    FormTestApp.onEdt(() -> w.setCurrentTable(w.headerPanel));
    PaymentMethodFormTest.focus(w.headerPanel.getRecord(), "CODIGO");
    PaymentMethodFormTest.click(tb.first);
    assertEquals(5, w.headerPanel.getRecord().getValueByName("CODIGO"));
    // Enter or a double click on the Apuntes tab hands the loaded entry to its lines, on a new line.
    FormTestApp.onEdt(lines::activate);
    assertEquals(lines, w.getCurrentTable());
    assertTrue(lines.isNewRecord());
    line(lines, "4300000000", "7.00");
    PaymentMethodFormTest.click(tb.save);
    assertTrue(lines().contains("5/2=4300000000"), lines());
  }

  @Test
  @Order(4)
  void newLineOfAnotherEntryOpensOnDebitAfterACreditLine() throws Exception {
    EntryFrame w = (EntryFrame) app.openForm("ASIENTOS");
    EntryLinesPanel lines = w.linesPanel;
    FormTestApp.onEdt(() -> w.setCurrentTable(w.headerPanel));
    PaymentMethodFormTest.type(w.headerPanel.getRecord(), "CODIGO", 7);
    PaymentMethodFormTest.click(app.getToolBar().save);
    line(lines, "5720000000", "3.00");
    PaymentMethodFormTest.click(app.getToolBar().save);
    PaymentMethodFormTest.type(lines.getRecord(), "CUENTA", "4300000000");
    FormTestApp.onEdt(() -> { lines.debitFlag.set(Boolean.FALSE); lines.amountField.set(new BigDecimal("3.00")); });
    PaymentMethodFormTest.click(app.getToolBar().save);
    // From credit line 7/2 on the grid, entry 6 (one line) hands its lines a new line 6/2.
    FormTestApp.onEdt(() -> lines.getTable().focusCurrentCell());
    FormTestApp.onEdt(() -> w.setCurrentTable(w.headerPanel));
    PaymentMethodFormTest.type(w.headerPanel.getRecord(), "CODIGO", 6);
    FormTestApp.onEdt(lines::activate);
    assertTrue(lines.isNewRecord());
    assertEquals(Boolean.TRUE, lines.debitFlag.get());
  }
}
