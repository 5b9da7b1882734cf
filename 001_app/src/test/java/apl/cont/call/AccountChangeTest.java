/*
 * Checks the account-change procedure CUENTASMOV_CAMBIAR on the demo company. One setup imports
 * three March entries and commits them, and every test then moves the lines of one account code to
 * another and reads the outcome back. It uses plain queries on APUNTES and CUENTAS and the
 * INF_SALDOS_CUENTAS balances listing. All tests share one connection and one set of entries:
 * change commits after each move, and the refused change is rolled back, so the accounts each test
 * touches must not overlap in a way that depends on test order.
 */
package apl.cont.call;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static apl.cont.call.DemoCompany.call;

import java.sql.Connection;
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
 * Account change on the demo company: CUENTASMOV_CAMBIAR reads every account column of the company tables
 * through ORDER BY col INDEX col=?, so each of them needs its index in secuencia.txt.
 */
class AccountChangeTest {
  static final int YEAR = DemoCompany.YEAR;
  /**
   * XDate takes a yyyymmdd number here, so YEAR * 10000 + 315 is 15 March and YEAR * 10000 + 1231
   * is 31 December of the demo year.
   */
  static final XDate MARCH = new XDate(YEAR * 10000 + 315), END = new XDate(YEAR * 10000 + 1231);
  /**
   * Shared by every test; set once DemoCompany.open has run and cleared again in cleanUp.
   */
  static Connection company;

  @BeforeAll
  static void importEntries() throws Exception {
    DemoCompany.open();
    company = DemoCompany.company;
    // Cash against capital, with each line naming the other as its counterpart; then two banks.
    DemoCompany.importLines(company, line(1, "5700000000", "D", "100.00", "1000000000"),
        line(1, "1000000000", "H", "100.00", "5700000000"),
        line(2, "5720000000", "D", "40.00", null), line(2, "1000000000", "H", "40.00", null),
        line(3, "5730000000", "D", "15.00", null), line(3, "1000000000", "H", "15.00", null));
    // Committing makes the imported entries outlast the rollbacks that the refused test runs.
    company.commit();
  }

  @AfterAll
  static void cleanUp() throws Exception {
    DemoCompany.close();
    company = null;
  }

  @Test
  void newCodeTakesTheLinesCounterpartsAndBalance() throws Exception {
    change("5700000000", "5700000009");
    // ESDEBE DESC puts the debit line first, so the expected order is the cash line, then the
    // capital line, whose counterpart now names the new code as well.
    assertEquals(List.of("1 5700000009 1000000000", "1 1000000000 5700000009"),
        rows("SELECT ASIENTO,CUENTA,CONTRAP FROM APUNTES ORDER BY ASIENTO,ESDEBE DESC,CUENTA INDEX ASIENTO=1"));
    // The new code hangs from the longest existing prefix of itself, with the origin's name.
    assertEquals(List.of("5700 Caja, euros"), rows("SELECT CACUM,NOMBRE FROM CUENTAS WHERE CODIGO='5700000009'"));
    // The origin keeps no balance, so the listing leaves it out.
    assertEquals(List.of("5700000009 100.00"), balances("5700000000", "5700000009"));
  }

  @Test
  void mergeIntoAnExistingCodeAddsTheLines() throws Exception {
    // 5730000000 already holds entry 3, so this merges into an existing account rather than
    // creating one.
    change("5720000000", "5730000000");
    assertEquals(List.of("2 5730000000", "3 5730000000"),
        rows("SELECT ASIENTO,CUENTA FROM APUNTES ORDER BY CUENTA,FECHA,ASIENTO,LINEA INDEX CUENTA='5730000000'"));
    // The merged balance is 40.00 + 15.00 = 55.00, and the emptied origin drops out of the
    // listing.
    assertEquals(List.of("5730000000 55.00"), balances("5720000000", "5730000000"));
  }

  @Test
  void destinationWithoutAGroupIsRefused() throws Exception {
    SQLException e = assertThrows(SQLException.class, () -> change("5730000000", "0000000001"));
    // The failed call leaves the shared connection's transaction open, so it is rolled back before
    // any other test runs on it.
    company.rollback();
    // Only the first line of the message is compared, because the text may go on past a line
    // break.
    assertEquals("No se ha encontrado una cuenta acumuladora para 0000000001", e.getMessage().split("\n")[0]);
  }

  private static void change(String from, String to) throws SQLException {
    ResultSet rs = call(company, "CALL CUENTASMOV_CAMBIAR (?,?)", from, to);
    // The whole result set is read before the commit, so the procedure has run to its end.
    while (rs.next()) { }
    company.commit();
  }

  private static List balances(String from, String to) throws SQLException {
    List rows = new ArrayList();
    ResultSet rs = call(company, "CALL INF_SALDOS_CUENTAS (?,?,?,?,?,?,?)", from, to, Integer.valueOf(10), null, null,
        END, Boolean.FALSE);
    while (rs.next()) rows.add(rs.getObject("CODIGO") + " " + rs.getObject("SALDO"));
    return rows;
  }

  /** A line of MARCH. */
  private static XArray line(int entry, String account, String side, String amount, String contra) {
    return DemoCompany.line(entry, MARCH, account, side, amount, contra);
  }

  private static List rows(String sql) throws SQLException {
    ResultSet rs = company.prepareStatement(sql).executeQuery();
    List rows = new ArrayList();
    while (rs.next()) {
      StringBuilder sb = new StringBuilder();
      for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
        sb.append(i == 1 ? "" : " ").append(rs.getObject(i) instanceof String ? ((String) rs.getObject(i)).trim() : rs.getObject(i));
      rows.add(sb.toString());
    }
    return rows;
  }
}
