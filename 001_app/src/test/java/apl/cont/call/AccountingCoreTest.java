/*
 * Runs the accounting core of the demo company end to end. One setup imports three entries through
 * APUNTES_IMPORTAR and commits them: two dated 15 March and one dated 1 January. The tests then
 * call the listing and maintenance procedures on that shared connection and compare selected
 * columns, each flattened by rows into a space-joined string. Tests that make a procedure fail, or
 * that change data they must not keep, roll back at once so the committed entries stay as the
 * setup left them. Renumbering is committed, so later checks read entry numbers from the tables
 * instead of assuming them.
 */
package apl.cont.call;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static apl.cont.call.DemoCompany.call;
import static apl.cont.call.DemoCompany.line;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Accounting core on the demo company: entries come in through APUNTES_IMPORTAR, as the
 * import window sends them, and the listings read them back through their procedures.
 */
class AccountingCoreTest {
  static final int YEAR = DemoCompany.YEAR;
  /**
   * Dates are yyyymmdd numbers: YEAR * 10000 + 101 is 1 January and YEAR * 10000 + 1231 is 31
   * December.
   */
  static final XDate MARCH = new XDate(YEAR * 10000 + 315), JANUARY = new XDate(YEAR * 10000 + 101),
      END = new XDate(YEAR * 10000 + 1231);
  static Connection company;

  @BeforeAll
  static void importEntries() throws Exception {
    DemoCompany.open();
    company = DemoCompany.company;
    // Two entries in March (cash against capital, cash against sales) and one on 1 January.
    DemoCompany.importLines(company, line(1, MARCH, "5700000000", "D", "100.00", "1000000000"),
        line(1, MARCH, "1000000000", "H", "100.00", "5700000000"),
        line(2, MARCH, "5700000000", "D", "25.50", null), line(2, MARCH, "7000000000", "H", "25.50", null),
        line(3, JANUARY, "5720000000", "D", "7.00", null), line(3, JANUARY, "7000000000", "H", "7.00", null));
    // The commit keeps the entries through the rollbacks that several tests run.
    company.commit();
  }

  @AfterAll
  static void cleanUp() throws Exception {
    DemoCompany.close();
    company = null;
  }

  @Test
  void importWritesEntriesWithTheirTotals() throws Exception {
    // Three columns read by position; each entry's debit and credit totals match, as in 100.00 =
    // 100.00 for the capital entry.
    List rows = rows(company.prepareStatement("SELECT FECHA,DEBE,HABER FROM ASIENTOS").executeQuery(), 3);
    assertEquals(3, rows.size());
    assertTrue(rows.contains(MARCH + " 100.00 100.00"), rows.toString());
    assertTrue(rows.contains(JANUARY + " 7.00 7.00"), rows.toString());
  }

  @Test
  void importRejectsAWrongSideAndMixedDates() throws Exception {
    SQLException side = assertThrows(SQLException.class,
        () -> DemoCompany.importLines(company, line(9, MARCH, "5700000000", "X", "1.00", null)));
    assertTrue(side.getMessage().startsWith("Tipo de apunte erróneo en el asiento 9"), side.getMessage());
    // The failed import is rolled back before the second attempt reuses entry number 9.
    company.rollback();
    SQLException dates = assertThrows(SQLException.class, () -> DemoCompany.importLines(company,
        line(9, MARCH, "5700000000", "D", "1.00", null), line(9, END, "7000000000", "H", "1.00", null)));
    assertTrue(dates.getMessage().contains("tiene apuntes con fechas distintas"), dates.getMessage());
    company.rollback();
  }

  @Test
  void balancesListingShowsEachAccountBalance() throws Exception {
    List rows = rows(call(company, "CALL INF_SALDOS_CUENTAS (?,?,?,?,?,?,?)", "5", "8", Integer.valueOf(10),
        null, null, END, Boolean.FALSE), "CODIGO", "SALDO");
    // Cash is 100.00 + 25.50 = 125.50 on the debit side, and sales is 25.50 + 7.00 = 32.50 on the
    // credit side, listed as -32.50.
    assertEquals(List.of("5700000000 125.50", "5720000000 7.00", "7000000000 -32.50"), rows);
  }

  @Test
  void extractListsTheAccountLines() throws Exception {
    List rows = rows(call(company, "CALL INF_EXTRACTO_CUENTAS (?,?,?,?,?,?,?,?,?)", JANUARY, END, Boolean.FALSE,
        Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, "5700000000", "5700000000"), "DOCUM", "DEBE");
    // The expected list starts with a row that has no document and a debit of 0, and the two March
    // cash lines follow it.
    assertEquals(List.of("null 0", "DOC1 100.00", "DOC2 25.50"), rows);
  }

  @Test
  void sumsAndBalancesAddUpByLevel() throws Exception {
    assertEquals(List.of("5700000000 125.50 0.00", "5720000000 7.00 0.00", "7000000000 0.00 32.50"),
        rows(call(company, "CALL INF_BALANCE_SUMAS_Y_SALDOS (?,?,?,?,?)", "5700000000", "7000000000",
            Integer.valueOf(10), END, Boolean.FALSE), "CODIGO", "DEBE", "HABER"));
    // With 3 instead of 10, the same totals come grouped under three-digit codes, and the range
    // from "5" to "6" leaves out the 700 sales group.
    assertEquals(List.of("570 125.50 0.00", "572 7.00 0.00"),
        rows(call(company, "CALL INF_BALANCE_SUMAS_Y_SALDOS (?,?,?,?,?)", "5", "6", Integer.valueOf(3), END,
            Boolean.FALSE), "CODIGO", "DEBE", "HABER"));
  }

  @Test
  void checkBalanceGivesPeriodAndYearTotals() throws Exception {
    // From March the sales account has the March sale; the year total adds the January one.
    assertEquals(List.of("7000000000 25.50 32.50"),
        rows(call(company, "CALL INF_BALANCE_COMPROBACION (?,?,?,?,?)", "7000000000", "7000000000",
            Integer.valueOf(10), MARCH, END), "CODIGO", "HABER", "HABERTOT"));
  }

  @Test
  void journalPrintsEntriesInDateOrder() throws Exception {
    // Rows without a date are flattened to a leading "null" and dropped by headers, which leaves
    // one row per entry, in date order.
    List rows = rows(call(company, "CALL INF_DIARIO (?,?,?,?,?)", JANUARY, END, null, Boolean.FALSE, Boolean.FALSE),
        "FECHA", "DEBE");
    assertEquals(List.of(JANUARY + " 7.00", MARCH + " 100.00", MARCH + " 25.50"), headers(rows));
    // From the last day every entry lies before the start: none is listed again after the totals.
    assertEquals(List.of(), rows(call(company, "CALL INF_DIARIO (?,?,?,?,?)", END, null, null, Boolean.FALSE,
        Boolean.FALSE), "FECHA", "DEBE"));
  }

  @Test
  void selectionKeepsLinesFromTheMinimumAmount() throws Exception {
    List rows = rows(call(company, "CALL INF_SELECCION_APUNTES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)", JANUARY, END,
        new BigDecimal("20"), null, null, null, Boolean.FALSE, null, Boolean.FALSE, null, null, Boolean.FALSE, "5",
        "8"), "DOCUM", "DEBE", "HABER");
    // The 7.00 lines of the January entry fall under the minimum; headers carry no document.
    assertEquals(List.of("null null null", "DOC1 100.00 null", "DOC2 25.50 null", "null null null",
        "DOC2 null 25.50"), rows);
  }

  @Test
  void changeAccountNeedsMovementCodes() {
    // 570 is a group code, not a movement code, so the call is refused; calling next makes the
    // test fail even when the error comes only while rows are read.
    SQLException e = assertThrows(SQLException.class,
        () -> call(company, "CALL CUENTASMOV_CAMBIAR (?,?)", "570", "5700000001").next());
    assertTrue(e.getMessage().startsWith("Las cuentas origen y destino deben ser de movimiento."), e.getMessage());
  }

  @Test
  void renumberFollowsTheDates() throws Exception {
    ResultSet rs = call(company, "CALL ASIENTOS_RENUMERAR");
    // The result is drained before the commit, so renumbering is complete and kept.
    while (rs.next()) { }
    company.commit();
    List rows = rows(company.prepareStatement("SELECT CODIGO,FECHA FROM ASIENTOS WHERE CODIGO=1").executeQuery(), 2);
    // The January entry comes first by date, so after renumbering it holds number 1.
    assertEquals(List.of("1 " + JANUARY), rows);
    // INF_ASIENTOS_POR_NUM reads the renumbered entry back by its number.
    assertEquals(List.of("1 7.00"), headers(rows(call(company, "CALL INF_ASIENTOS_POR_NUM (?,?,?,?,?,?,?)",
        Integer.valueOf(1), Integer.valueOf(1), null, null, null, Boolean.FALSE, Boolean.FALSE), "ASIENTO", "DEBE")));
  }

  @Test
  void reviewTicksTheAccountLinesAndRefusesAStaleLine() throws Exception {
    // Ticks the lines of 5720000000; the single line returned is the January 7.00 line.
    assertEquals(List.of("7.00"), rows(call(company, "CALL APUNTES_REPASAR (?,?)", "5720000000", Boolean.FALSE), "REPASO"));
    // The line is now reviewed, so a toggle sent with the old flag is refused.
    SQLException e = assertThrows(SQLException.class, () -> call(company, "CALL APUNTES_REPASAR (?,?,?,?,?,?)",
        first("SELECT ASIENTO FROM APUNTES WHERE CUENTA='5720000000'"), Integer.valueOf(1),
        "5720000000", Boolean.TRUE, new BigDecimal("7.00"), Boolean.FALSE).next());
    assertEquals("El apunte seleccionado ha sido modificado por otro usuario.", e.getMessage().split("\n")[0]);
    // The rollback also undoes the review tick from the first call.
    company.rollback();
  }

  @Test
  void importedAccountHangsFromItsGroup() throws Exception {
    PreparedStatement ps = company.prepareStatement("CALL CUENTASMOV_IMPORTAR (?,?)");
    ps.setObject(1, "4300000077");
    ps.setObject(2, "Cliente importado");
    ps.executeUpdate();
    // The new code hangs from 4300, its existing group, and a code with no such group is refused
    // just after.
    assertEquals("4300", first("SELECT CACUM FROM CUENTAS WHERE CODIGO='4300000077'"));
    ps.setObject(1, "0000000077");
    SQLException e = assertThrows(SQLException.class, ps::executeUpdate);
    assertTrue(e.getMessage().startsWith("No existe una cuenta acumuladora"), e.getMessage());
    // The rollback removes the imported account as well, so later tests see the accounts that
    // setup committed.
    company.rollback();
  }

  @Test
  void statementsAndInventoryCarryTheBalances() throws Exception {
    List balance = rows(call(company, "CALL INF_BALANCE (?,?,?,?,?,?,?)", Integer.valueOf(1), JANUARY, END,
        Integer.valueOf(3), Boolean.FALSE, Boolean.FALSE, Boolean.FALSE), "CODIGO", "SALDO");
    // The total T is 100.00 of capital plus 32.50 of sales, which gives 132.50.
    assertTrue(balance.containsAll(List.of("570 125.50", "100 100.00", "700 32.50", "T 132.50")), balance.toString());
    List inventory = rows(call(company, "CALL INF_INVENTARIO_CONTABLE"), "TIPO", "VALOR");
    assertTrue(inventory.containsAll(List.of("M 125.50", "M 7.00", "M 100.00")), inventory.toString());
  }

  @Test
  void balanceRunAgainForAnotherPeriodShowsOnlyThatPeriod() throws Exception {
    PreparedStatement ps = company.prepareStatement("CALL INF_BALANCE (?,?,?,?,?,?,?)");
    Object[] args = {Integer.valueOf(1), JANUARY, JANUARY, Integer.valueOf(3), Boolean.FALSE, Boolean.FALSE, Boolean.FALSE};
    // Arguments are bound one by one so the same statement can be run again after only the end
    // date changes.
    for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
    rows(ps.executeQuery(), "CODIGO", "SALDO");
    // The same statement again, now up to the year's end, lists what a fresh call lists.
    ps.setObject(3, END);
    assertEquals(rows(call(company, "CALL INF_BALANCE (?,?,?,?,?,?,?)", Integer.valueOf(1), JANUARY, END,
        Integer.valueOf(3), Boolean.FALSE, Boolean.FALSE, Boolean.FALSE), "CODIGO", "SALDO"),
        rows(ps.executeQuery(), "CODIGO", "SALDO"));
  }

  @Test
  void imputationTotalsRunTwiceOnOneConnection() throws Exception {
    // The worker call builds the temporary table #SUMAS; a second report in the session must too.
    XArray args = new XArray();
    // The six values travel as one XArray bound to the single parameter.
    for (Object o : new Object[] {null, null, null, Integer.valueOf(4), JANUARY, END}) args.add(o);
    // Two runs on the same connection; each returned row must have ERROR false.
    for (int run = 0; run < 2; run++) {
      ResultSet rs = call(company, "CALL INF_IMPUTACIONES (?)", args);
      while (rs.next()) assertEquals(Boolean.FALSE, rs.getObject("ERROR"));
    }
  }

  /** Entry header rows of a journal listing: those whose first column is set. */
  private static List headers(List rows) {
    List result = new ArrayList();
    // A value of null in the first column is appended as the text "null", which is how header rows
    // are told apart from line rows.
    for (Object row : rows) if (!((String) row).startsWith("null")) result.add(row);
    return result;
  }

  private static Object first(String sql) throws SQLException {
    ResultSet rs = company.prepareStatement(sql).executeQuery();
    Object value = rs.next() ? rs.getObject(1) : null;
    // Returns null when there is no row, and trims String values so they compare with plain text.
    return value instanceof String ? ((String) value).trim() : value;
  }

  private static List rows(ResultSet rs, String... columns) throws SQLException {
    List rows = new ArrayList();
    while (rs.next()) {
      StringBuilder sb = new StringBuilder();
      // Null values appear as "null" in the joined string, which is why the expected lists contain
      // "null".
      for (String column : columns) sb.append(sb.length() == 0 ? "" : " ").append(rs.getObject(column));
      rows.add(sb.toString());
    }
    return rows;
  }

  private static List rows(ResultSet rs, int columns) throws SQLException {
    List rows = new ArrayList();
    while (rs.next()) {
      StringBuilder sb = new StringBuilder();
      // Reads the first columns by position, for queries whose column names are not needed.
      for (int i = 1; i <= columns; i++) sb.append(i == 1 ? "" : " ").append(rs.getObject(i));
      rows.add(sb.toString());
    }
    return rows;
  }
}
