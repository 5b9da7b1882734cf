/*
 * Works through a fixed-asset card on the demo company. Setup imports the card's three movement
 * accounts and commits them. Each test inserts a card through insertCard or AMORTIZ_INSERT, drives
 * the depreciation procedures, and checks the tables AMORTIZ, AMORDAT, AMORLIN, ASIENTOS and
 * APUNTES through first. Cards that a test must not keep are deleted, and refused calls are rolled
 * back, so the shared connection always goes on with committed data. The local call, update and
 * drain bind parameters in order and read each result set to its end.
 */
package apl.cont.call;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lib.util.XDate;

/**
 * A fixed-asset card through AMORTIZ_INSERT and AMORTIZ_DELETE, the listing
 * (INF_AMORTIZ) and forecast (AMORTIZ_CALCULAR), the year's depreciation through
 * AMORTIZ_REALIZAR (line, journal entry, accumulated amount) and its undo through
 * AMORTIZ_DESHACER, on the demo company; plus the checks AMORTIZ_INSERT and AMORTIZ_REALIZAR make.
 */
class AmortizationProceduresTest {
  static final int YEAR = DemoCompany.YEAR;
  static Connection cont;
  /**
   * The connection to the company's books, shared by all tests and set during setup.
   */
  static Connection company;

  @BeforeAll
  static void createDemoCompany() throws Exception {
    DemoCompany.open();
    cont = DemoCompany.cont;
    company = DemoCompany.company;
    // The card's three movement accounts, created with their group accounts.
    for (String[] account : new String[][] {{"2180000001", "Elementos de transporte"},
        {"2818000001", "A.A. elementos de transporte"}, {"6810000001", "Dotación inmovilizado material"}})
      update("CALL CUENTASMOV_IMPORTAR (?,?)", account[0], account[1]);
    // The commit keeps the three accounts through the rollbacks of later tests.
    company.commit();
  }

  @AfterAll
  static void cleanUp() throws Exception {
    DemoCompany.close();
    // Both fields are cleared together after DemoCompany.close.
    company = cont = null;
  }

  /** A straight-line card (method 1) of 12000 at 25 %, in service from 1 January. */
  static void insertCard(int code, String cost, int startDate) throws SQLException {
    XDate start = new XDate(startDate);
    // Seventeen arguments in the procedure's order: type 2 with the given code, the three
    // accounts, prior accumulated zero, method 1, the cost, and a rate of 25.
    update("CALL AMORTIZ_INSERT (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
        Integer.valueOf(2), Integer.valueOf(code), "Furgoneta " + code, Boolean.TRUE, start,
        "2180000001", "2818000001", "6810000001", BigDecimal.ZERO, null, start, Integer.valueOf(1),
        new BigDecimal(cost), BigDecimal.ZERO, new BigDecimal("25"), null, null);
  }

  @Test
  void cardIsDepreciatedPostedAndUndone() throws Exception {
    insertCard(1, "12000", YEAR * 10000 + 101);
    company.commit();
    assertEquals("Furgoneta 1", first("SELECT NOMBRE FROM AMORTIZ WHERE TIPO=2 AND CODIGO=1"));
    assertEquals(Integer.valueOf(1), first("SELECT METODO FROM AMORDAT WHERE TIPO=2 AND CODIGO=1"));

    drain(call(company, "CALL AMORTIZ_REALIZAR (?)", Boolean.TRUE));
    company.commit();
    ResultSet lines = company.createStatement().executeQuery("SELECT IMPORTE,ASIENTO FROM AMORLIN WHERE TIPO=2 AND CODIGO=1");
    assertTrue(lines.next());
    BigDecimal amount = lines.getBigDecimal(1);
    Object entry = lines.getObject(2);
    // A full year at 25 % of 12000 gives 3000; compareTo is used so that the scale of the value
    // does not matter.
    assertEquals(0, new BigDecimal("3000").compareTo(amount), String.valueOf(amount));
    assertNotNull(entry);
    assertEquals(0, amount.compareTo((BigDecimal) first("SELECT ACUMULADA FROM AMORTIZ WHERE TIPO=2 AND CODIGO=1")));
    // The first line of the posted entry carries the same amount as the depreciation line and the
    // card's accumulated total.
    assertEquals(0, amount.compareTo((BigDecimal) first("SELECT VALOR FROM APUNTES WHERE ASIENTO=" + entry + " AND LINEA=1")));

    drain(call(company, "CALL AMORTIZ_DESHACER (?,?)", Integer.valueOf(2), Integer.valueOf(1)));
    company.commit();
    assertNull(first("SELECT ASIENTO FROM AMORLIN WHERE TIPO=2 AND CODIGO=1"));
    assertNull(first("SELECT CODIGO FROM ASIENTOS WHERE CODIGO=" + entry));
    // The undo clears the line's entry, deletes that entry, and brings the accumulated amount back
    // to zero.
    assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) first("SELECT ACUMULADA FROM AMORTIZ WHERE TIPO=2 AND CODIGO=1")));
  }

  @Test
  void listingAndForecastShowTheCardAndDeleteRemovesIt() throws Exception {
    insertCard(5, "8000", YEAR * 10000 + 701);
    company.commit();
    // The listing of cards in progress.
    ResultSet rs = call(company, "CALL INF_AMORTIZ (?,?,?,?,?)", Integer.valueOf(2), null, null, null,
        "FECHAFIN=NULL AND FECHABAJ=NULL");
    boolean found = false;
    while (rs.next())
      if (rs.getInt("CODIGO") == 5) {
        found = true;
        assertEquals("Furgoneta 5", rs.getString("NOMBRE").trim());
        assertEquals(0, new BigDecimal("8000").compareTo(rs.getBigDecimal("COSTEINI")));
      }
    assertTrue(found);
    // The forecast up to 31 December; half a year at 25 % of 8000.
    rs = call(company, "CALL AMORTIZ_CALCULAR (FALSE,?)", new XDate(YEAR * 10000 + 1231));
    BigDecimal forecast = null;
    while (rs.next())
      if (rs.getInt("CODIGO") == 5) forecast = rs.getBigDecimal("IMPORTE");
    assertNotNull(forecast);
    // A card started on 1 July gives half a year: 8000 × 25 % ÷ 2 = 1000, checked within a margin
    // of 10 on either side.
    assertTrue(forecast.compareTo(new BigDecimal("990")) > 0 && forecast.compareTo(new BigDecimal("1010")) < 0, String.valueOf(forecast));
    update("CALL AMORTIZ_DELETE (?,?)", Integer.valueOf(2), Integer.valueOf(5));
    company.commit();
    assertNull(first("SELECT CODIGO FROM AMORTIZ WHERE TIPO=2 AND CODIGO=5"));
    // The delete removes both the card and its AMORDAT row.
    assertNull(first("SELECT CODIGO FROM AMORDAT WHERE TIPO=2 AND CODIGO=5"));
  }

  @Test
  void priorAccumulatedEqualToTheCostEndsACardFromAnEarlierYear() throws Exception {
    // 12000 at 25 % since 1 January of last year: last year's line comes to 3000, but the books
    // already carry the whole cost, so nothing is left and the card ends.
    XDate start = new XDate((YEAR - 1) * 10000 + 101);
    // Deleting a card also deletes its accounts, so they are imported again.
    for (String account : new String[] {"2180000001", "2818000001", "6810000001"})
      update("CALL CUENTASMOV_IMPORTAR (?,?)", account, "Cuenta " + account);
    // Prior accumulated 12000 equals the cost of 12000, so nothing is left to depreciate.
    update("CALL AMORTIZ_INSERT (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
        Integer.valueOf(2), Integer.valueOf(6), "Furgoneta 6", Boolean.TRUE, start,
        "2180000001", "2818000001", "6810000001", new BigDecimal("12000"), null, start, Integer.valueOf(1),
        new BigDecimal("12000"), BigDecimal.ZERO, new BigDecimal("25"), null, null);
    try {
      assertNotNull(first("SELECT FECHAFIN FROM AMORTIZ WHERE TIPO=2 AND CODIGO=6"));
    } finally {
      // The card is deleted in finally, so a failed assertion does not leave card 6 behind for
      // other tests.
      update("CALL AMORTIZ_DELETE (?,?)", Integer.valueOf(2), Integer.valueOf(6));
      company.commit();
    }
  }

  @Test
  void insertRefusesZeroCostAndAStartAfterTheYear() throws Exception {
    SQLException e = assertThrows(SQLException.class, () -> insertCard(2, "0", YEAR * 10000 + 101));
    assertTrue(e.getMessage().contains("El coste inicial debe ser mayor que 0"), e.getMessage());
    company.rollback();
    // A start date in June of the next year comes after the year being kept, so it is refused.
    e = assertThrows(SQLException.class, () -> insertCard(3, "500", (YEAR + 1) * 10000 + 601));
    assertTrue(e.getMessage().contains("La fecha de puesta en marcha debe ser menor o igual"), e.getMessage());
    company.rollback();
    // Codes above 1 leave out card 1, which cardIsDepreciatedPostedAndUndone keeps; no refused
    // insert may have left a row.
    assertNull(first("SELECT CODIGO FROM AMORTIZ WHERE TIPO=2 AND CODIGO>1"));
  }

  @Test
  void realizeRefusesADateOutsideTheYear() throws Exception {
    SQLException e = assertThrows(SQLException.class, () -> drain(call(company,
        "CALL AMORTIZ_REALIZAR (?,?,?,?,?)", Boolean.FALSE, null, null, new XDate((YEAR + 1) * 10000 + 615), Boolean.FALSE)));
    company.rollback();
    assertTrue(e.getMessage().contains("La fecha de amortización debe estar comprendida entre"), e.getMessage());
  }

  static Object first(String sql) throws SQLException {
    ResultSet rs = company.createStatement().executeQuery(sql);
    // Returns null when no row matches; unlike the other tests, strings are not trimmed here.
    return rs.next() ? rs.getObject(1) : null;
  }

  static ResultSet call(Connection c, String sql, Object... args) throws SQLException {
    PreparedStatement ps = c.prepareStatement(sql);
    // JDBC parameters start at 1, hence i + 1.
    for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
    return ps.executeQuery();
  }

  static void update(String sql, Object... args) throws SQLException {
    PreparedStatement ps = company.prepareStatement(sql);
    for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
    // Runs as an update and closes the statement right away.
    ps.executeUpdate();
    ps.close();
  }

  static void drain(ResultSet rs) throws SQLException {
    // Reading every row makes the procedure run to its end before the test commits or checks.
    while (rs.next()) { }
  }

}
