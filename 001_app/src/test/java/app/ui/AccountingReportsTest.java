/*
 * Checks the accounting reports against the shared test company by building each one on the event
 * dispatch thread, laying out its pages on a rectangle and searching the resulting text for
 * substrings. The one-time setup imports two entries, creates imputation code I1, tags the
 * 5720000000 lines with it and commits. Tests go through three helpers: exec updates rows, row
 * builds the parameter record and page turns a report into text. All tests share one connection
 * and one dataset, so most tests that change rows put them back after the pages are read.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static apl.cont.call.DemoCompany.line;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import db.jdbc.SQLQuery;
import lib.util.XArray;
import lib.util.XDate;
import apl.cont.call.DemoCompany;

/**
 * Listings on the demo company: each report builds its pages (or query) as its dialog's
 * print does, on two entries (1: 5700000000 100.00 against capital, 2: 5720000000 7.00
 * against sales, imputed to code 'I1') and the pages' text is read back. Also the inventory
 * import and the lock dialog's check.
 */
class AccountingReportsTest {
  static FormTestApp app;
  /**
   * A4 in points at 72 per inch: 210 × 297 mm gives 595 × 841.
   */
  static final Rectangle A4 = new Rectangle(0, 0, 595, 841);

  @BeforeAll
  static void openCompany() throws Exception {
    app = FormTestApp.open();
    // The date is the year times 10000 plus mmdd, so 315 is 15 March of the demo year.
    XDate march = new XDate(FormTestApp.YEAR * 10000 + 315);
    DemoCompany.importLines(app.getConnection(), line(1, march, "5700000000", "D", "100.00", null),
        line(1, march, "1000000000", "H", "100.00", null),
        line(2, march, "5720000000", "D", "7.00", null), line(2, march, "7000000000", "H", "7.00", null));
    // Code I1 has to exist before lines refer to it. Only the two 5720000000 lines get it, and the
    // imputation totals test expects exactly those.
    exec("INSERT INTO IMPUTACIONES (CODIGO,NOMBRE) VALUES ('I1','Taller')");
    exec("UPDATE APUNTES SET IMPUTACION='I1' WHERE CUENTA='5720000000'");
    app.getConnection().commit();
  }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  /**
   * Binds args by position starting at 1 and does not commit, so the change stays in the
   * connection's open transaction.
   */
  static void exec(String sql, Object... args) throws Exception {
    PreparedStatement ps = app.getConnection().prepareStatement(sql);
    for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
    ps.executeUpdate();
  }

  /**
   * Reads alternating name and value pairs: row("NIVEL", 10, "DESDE", "570") gives columns
   * NIVEL=10 and DESDE="570". An odd last element is dropped because the name count is
   * pairs.length / 2, and a name that is not a String fails the cast.
   */
  static Row row(Object... pairs) {
    String[] names = new String[pairs.length / 2];
    for (int i = 0; i < names.length; i++) names[i] = (String) pairs[2 * i];
    Row r = new Row(names);
    for (int i = 0; i < names.length; i++) r.setValueByName(names[i], pairs[2 * i + 1]);
    return r;
  }

  /** The strings laid out on the report's pages. */
  static String page(ReportBase[] report, FormTestApp.ThrowingRunnable make, Row params) throws Exception {
    // The caller's lambda stores the new report in report[0], because a lambda cannot assign a
    // local variable.
    FormTestApp.onEdt(make);
    PageSource source = report[0].createPage(A4, app.getConnection(), params);
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    ObjectOutputStream o = new ObjectOutputStream(b);
    // Walks pages from the source's current index until pageAt returns null, serializing each
    // frame into one stream. The bytes are then decoded as UTF-8 so that the strings the frames
    // wrote can be found as substrings among the other serialized bytes.
    for (PageFrame f; (f = source.pageAt(source.getIndex())) != null; source.setIndex(source.getIndex() + 1))
      f.writeExternal(o);
    o.flush();
    return new String(b.toByteArray(), StandardCharsets.UTF_8);
  }

  @Test
  void chartListingListsTheRangeOfTheLevel() throws Exception {
    ReportBase[] r = new ReportBase[1];
    // The range 5699999999 to 5730000000 contains both cash accounts but not 7000000000.
    String text = page(r, () -> r[0] = new AccountListReport(app, app.dataModel),
        row("NIVEL", 10, "DESDE", "5699999999", "HASTA", "5730000000", "ALFABETICO", false, "GRUPOPAG", false));
    assertTrue(text.contains("5700000000") && text.contains("5720000000"), text);
    assertTrue(!text.contains("7000000000"), text);
  }

  @Test
  void accountCardsPrintTheAccountsOfTheRange() throws Exception {
    ReportBase[] r = new ReportBase[1];
    // The range starts just past 5700000000, so 5720000000 is the only movement account left in
    // it.
    String text = page(r, () -> r[0] = new AccountSheetListing(app, app.dataModel),
        row("NIVEL", 10, "DESDE", "5719999999", "HASTA", "5730000000"));
    assertTrue(text.contains("5720000000") && !text.contains("5700000000"), text);
  }

  @Test
  void unbalancedEntryIsListedWithItsDifference() throws Exception {
    // Entry 1 now shows 90 on the credit side against a 100 debit, so the expected amounts are
    // 90,00 and a difference of 10,00. Entry 2 still balances at 7,00 and must not be listed. The
    // row is restored before the asserts run.
    exec("UPDATE ASIENTOS SET HABER=90 WHERE CODIGO=1");
    ReportBase[] r = new ReportBase[1];
    String text = page(r, () -> r[0] = new DiscrepancyReportType(app), row());
    exec("UPDATE ASIENTOS SET HABER=100 WHERE CODIGO=1");
    assertTrue(text.contains("90,00") && text.contains("10,00"), text);
    assertTrue(!text.contains("7,00"), text);
  }

  @Test
  void monthlyJournalSumsMarchByAccount() throws Exception {
    ReportBase[] r = new ReportBase[1];
    String text = page(r, () -> r[0] = new MonthlyJournalReport(app, app.dataModel),
        row("NIVEL", 3, "FECHAINF", new XDate(FormTestApp.YEAR * 10000 + 1231)));
    assertTrue(text.contains("570") && text.contains("100,00") && text.contains("7,00"), text);
  }

  @Test
  void entriesByNumberEndWithOneGrandTotalWhateverThePageLength() throws Exception {
    EntriesByNumberReport[] r = new EntriesByNumberReport[1];
    FormTestApp.onEdt(() -> r[0] = new EntriesByNumberReport(app, app.dataModel));
    // A Supplier is used so that every createPage call gets its own new Row. With every filter
    // null and TOTALIZAR true, the whole journal is listed with totals.
    assertOnceAtEveryPageLength(r[0], "Total:", () -> row("ASIENTOINI", null, "ASIENTOFIN", null, "FECHAINI", null,
        "FECHAFIN", null, "DIARIO", null, "OBSERV", false, "INDICARIO", false, "TOTALIZAR", true, "SELECCION", false,
        "NOMBRE", null));
  }

  @Test
  void journalEndsWithOneGrandTotalWhateverThePageLength() throws Exception {
    JournalReport[] r = new JournalReport[1];
    FormTestApp.onEdt(() -> r[0] = new JournalReport(app, app.dataModel));
    assertOnceAtEveryPageLength(r[0], "Hasta", () -> row("FECHAINI", null, "FECHAFIN",
        new XDate(FormTestApp.YEAR * 10000 + 1231), "DIARIO", null, "OBSERV", false, "INDICARIO", false, "TOTALIZAR", true,
        "SPAGDIAS", false, "SELECCION", false, "NOMBRE", null));
  }

  @Test
  void ledgerEndsWithOneGrandTotalWhateverThePageLength() throws Exception {
    // Twenty-eight "x" lines plus two blank lines make the sales line tall, so across the heights
    // tried some page break lands near the last entry's totals.
    exec("UPDATE APUNTES SET OBSERV=? WHERE CUENTA='7000000000'", "x\n".repeat(28) + "\n\n");
    EntrySelectionReport[] r = new EntrySelectionReport[1];
    FormTestApp.onEdt(() -> r[0] = new EntrySelectionReport(app, app.dataModel));
    assertOnceAtEveryPageLength(r[0], "Total General", () -> row("SELCUENTAS", false, "CUENTAINI", null, "CUENTAFIN",
        null, "CONTRAP", null, "IMPUTACION", null, "IMPUTACIONES", false, "FECHAINI", null, "FECHAFIN", null, "SPAGCUE",
        false, "OBSERV", true, "CONCEP", null, "IMPORTEINI", null, "IMPORTEFIN", null, "REPASO", null, "ESDEBE", null,
        "SELECCION", false));
    exec("UPDATE APUNTES SET OBSERV=NULL WHERE CUENTA='7000000000'");
  }

  /** Some page length fills up right after the last line, with the last entry's totals still due. */
  private static void assertOnceAtEveryPageLength(ReportBase report, String grandTotal,
      java.util.function.Supplier<Row> params) throws Exception {
    // Lays the report out at each height from 150 to 300 points, which is 151 layouts. split with
    // limit -1 keeps trailing empty parts, so a label at the very end still counts: "a Total:"
    // splits into 2 parts, which means one occurrence.
    for (int height = 150; height <= 300; height++) {
      String text = PartyCardsTest.text(report.createPage(new Rectangle(0, 0, 595, height), app.getConnection(), params.get()));
      assertEquals(1, text.split(grandTotal, -1).length - 1, "height " + height + ": " + text);
    }
  }

  @Test
  void definitionListingPrintsTheHeadingsOfTheBalance() throws Exception {
    ReportBase[] r = new ReportBase[1];
    String text = page(r, () -> r[0] = new BalanceDefinitionListReport(app), row("CODIGO", 1));
    assertTrue(text.contains("ACTIVO NO CORRIENTE"), text);
  }

  @Test
  void checkListsTheAccountsOfAHeadingTakenOut() throws Exception {
    // key picks the BALEPICU row that links account 57 to heading B.VII of group 1 in balance 1.
    // Renaming it to 57X takes 57 out of that heading while the report runs.
    String key = " WHERE BALANCE=1 AND GRUPO='1' AND EPIGRAFE='B.VII' AND CUENTA=";
    exec("UPDATE BALEPICU SET CUENTA='57X'" + key + "'57'");
    // An odd balance without its even pair follows: its heading has no subtitle to read.
    exec("INSERT INTO BALANCES (CODIGO,NOMBRE,GRUPO1) VALUES (3,'Sin pareja','ACTIVO')");
    ReportBase[] r = new ReportBase[1];
    String text = page(r, () -> r[0] = new BalanceReportType(app), row());
    exec("UPDATE BALEPICU SET CUENTA='57'" + key + "'57X'");
    exec("DELETE FROM BALANCES WHERE CODIGO=3");
    // The accounts of the heading show up; 5720 has the March lines.
    assertTrue(text.contains("5720") && text.contains("*** SÍ ***") && text.contains("5730"), text);
  }

  @Test
  void inventoryLinesAreCheckedAndPrinted() throws Exception {
    // The header total of 7.00 equals the one line's 2 × 3.50.
    exec("INSERT INTO INVENCAB (CUENTA,TOTAL) VALUES ('5720000000',7.00)");
    exec("INSERT INTO INVENLIN (CUENTA,LINEA,NOMBRE,CANTIDAD,PRECIO) VALUES ('5720000000',1,'Banco A',2,3.50)");
    ReportBase[] r = new ReportBase[1];
    String check = page(r, () -> r[0] = new InventoryCheckReport(app, app.dataModel), row());
    assertTrue(check.contains("Banco A") && check.contains("5720000000"), check);
    String inventory = page(r, () -> r[0] = new AccountingInventoryReport(app, app.dataModel), row());
    exec("DELETE FROM INVENLIN WHERE CUENTA='5720000000' AND LINEA=1");
    exec("DELETE FROM INVENCAB WHERE CUENTA='5720000000'");
    assertTrue(inventory.contains("ACTIVO") && inventory.contains("Banco A") && inventory.contains("7,00"), inventory);
    // A heading's own name prints only for the heading PARINVEN names (the year's result).
    assertTrue(inventory.contains("VII. Resultado del ejercicio"), inventory);
  }

  @Test
  void conceptsListedInAlphabeticOrder() throws Exception {
    // Inserting Zeta first with the lower code makes code order and name order disagree, so the
    // assert really checks the alphabetic sort.
    exec("INSERT INTO CONCONT (CODIGO,NOMBRE) VALUES (901,'Zeta cobro')");
    exec("INSERT INTO CONCONT (CODIGO,NOMBRE) VALUES (902,'Alfa pago')");
    ReportBase[] r = new ReportBase[1];
    String text = page(r, () -> r[0] = new AlphabeticListReport(app, "Conceptos Contables", "CONCONT", 3, 20, 3),
        row("ALFABETICO", true, "INICIO", null, "FIN", null));
    for (int c = 901; c <= 902; c++) exec("DELETE FROM CONCONT WHERE CODIGO=?", c);
    assertTrue(text.indexOf("Alfa pago") >= 0 && text.indexOf("Alfa pago") < text.indexOf("Zeta cobro"), text);
  }

  @Test
  void imputationTotalsSumTheImputedLines() throws Exception {
    ImputationTotalsReport[] r = new ImputationTotalsReport[1];
    FormTestApp.onEdt(() -> r[0] = new ImputationTotalsReport(app, app.dataModel));
    SQLQuery q = new ImputationTotalsData(r[0], null).createQuery(app.getConnection(),
        row("IMPUTACION", "I1", "CUENTAINI", null, "CUENTAFIN", null, "NIVEL", 10, "FECHAINI", null, "FECHAFIN", null));
    for (q.run(); q.hasNext(); q.next()) { }
    // The query is run and drained once, then parameter 1 is set to an empty XArray and the query
    // runs again. The expected rows are the ones from this second run.
    q.set(1, new XArray());
    q.run();
    StringBuilder rows = new StringBuilder();
    for (; q.hasNext(); q.next()) rows.append(String.valueOf(q.get("CODIGO")).trim()).append(' ').append(q.get("DEBE")).append(';');
    assertEquals("I1 null;5720000000 7.00;", rows.toString());
  }

  @Test
  void importedLinesAddUpInTheirPaddedAccount() throws Exception {
    // A report read before on this connection keeps its transaction open, and the import waits on it.
    app.getConnection().commit();
    File file = File.createTempFile("inv", ".txt");
    // Each record takes four lines: account, name, quantity and a price with a decimal comma. The
    // expected total is 1 × 12,50 + 2 × 3,25 = 12.50 + 6.50 = 19.00, stored under 570 padded to
    // 5700000000.
    Files.write(file.toPath(), List.of("570", "Caja fuerte", "1", "12,50", "570", "Caja chica", "2", "3,25"));
    FormTestApp.await(() -> new InventoryImportWorker(new InventoryImportWindow(app, app.dataModel), file.getPath(),
        false, false));
    ResultSet rs = app.getConnection().createStatement().executeQuery(
        "SELECT TOTAL FROM INVENCAB WHERE CUENTA='5700000000'");
    String total = rs.next() ? String.valueOf(rs.getBigDecimal(1)) : null;
    rs = app.getConnection().createStatement().executeQuery(
        "SELECT LINEA,NOMBRE FROM INVENLIN ORDER BY CUENTA,LINEA INDEX CUENTA='5700000000'");
    String lines = total + ";";
    while (rs.next()) lines += rs.getInt(1) + " " + rs.getString(2).trim() + ";";
    file.delete();
    assertEquals("19.00;1 Caja fuerte;2 Caja chica;", lines, FormTestApp.dialogs());
  }

  @Test
  void anUnknownRetentionTypeIsRefusedAndTheDialogKeepsItsFields() throws Exception {
    // IVA > Retenciones: Aceptar runs the form's checks, and its layout step stays its own.
    ReportBase[] r = new ReportBase[1];
    FormTestApp.onEdt(() -> r[0] = app.createReport("Retenciones"));
    RecordFrame f = r[0].getFrame();
    // The count is taken before accept so the test can show that accept adds and removes no parts.
    int parts = f.getContentPane().getComponentCount();
    // Called first so that the later reads hold only what the accept shows.
    FormTestApp.dialogs();
    FormTestApp.onEdt(() -> f.getBindings().setValueByName("TIPORET", 9));
    FormTestApp.onEdt(() -> f.acceptAction.actionPerformed(null));
    String shown = "";
    // Polls up to 30 times at 100 ms each, about three seconds, because the message may appear
    // after onEdt has returned.
    for (int i = 0; i < 30 && shown.isEmpty(); i++) { Thread.sleep(100); shown = FormTestApp.dialogs(); }
    assertTrue(shown.contains("No se ha encontrado: Tipo Retención"), shown);
    assertEquals(parts, f.getContentPane().getComponentCount());
    FormTestApp.onEdt(f::dispose);
  }

  @Test
  void lockNeedsANewDateWhenThereIsNoLock() throws Exception {
    LockEntriesDialog[] d = new LockEntriesDialog[1];
    FormTestApp.onEdt(() -> d[0] = new LockEntriesDialog(app, app.dataModel));
    LockEntriesConfirmDialog confirm = (LockEntriesConfirmDialog) d[0].getDialog();
    // The task is built straight from the confirm dialog and run on the test thread. With no lock
    // date entered it throws.
    SQLException e = assertThrows(SQLException.class, () -> new LockDateValidationTask(confirm, confirm, d[0]).perform());
    assertEquals("No se ha indicado la fecha de bloqueo.", e.getMessage());
  }
}
