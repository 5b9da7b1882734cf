/*
 * Exercises the collection procedures (remittances, splitting, grouping, settling, risk update,
 * letters, manager assignment, receipts) on the shared demo company. The one-time setup adds
 * payment form 2, which the collections use. Before each test, twoPendingCollections inserts two
 * fresh collections and commits, so every test starts from committed pending rows. Each test calls
 * procedures through DemoCompany.call or exec and reads single values back with first(). Tests
 * that expect a refusal roll back right after the exception, so the open transaction is clean for
 * the steps that follow.
 */
package apl.cont.call;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static apl.cont.call.DemoCompany.call;
import static apl.cont.call.DemoCompany.exec;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import lib.util.XArray;
import lib.util.XDate;

/**
 * The procedures behind collections and remittances, on two
 * pending giro collections of the demo company's client 1 (100.00 and 50.50), new for each test.
 */
class CollectionsProceduresTest {
  static final int YEAR = DemoCompany.YEAR;
  /**
   * Copies of the DemoCompany connections taken after open(); cleanUp nulls them after closing.
   */
  static Connection cont;
  static Connection company;

  @BeforeAll
  static void createDemoCompany() throws Exception {
    DemoCompany.open();
    cont = DemoCompany.cont;
    company = DemoCompany.company;
    // A remittable payment form (type 1, giro).
    exec(company, "INSERT INTO FORMASPAGO (CODIGO,NOMBRE,TIPO,RECIBOS) VALUES (2,'Giro',1,FALSE)");
    company.commit();
  }

  @AfterAll
  static void cleanUp() throws Exception {
    DemoCompany.close();
    company = cont = null;
  }

  /**
   * Static so that it keeps counting across the new instance JUnit makes for each test: the first
   * test gets 101 and 102, the next 111 and 112.
   */
  static int next = 100;
  int a, b;

  @BeforeEach
  void twoPendingCollections() throws Exception {
    // Each test gets its own pair of codes, so no rows need deleting between tests.
    a = next + 1;
    // a and b are per-instance, so each test reads only its own pair of codes.
    b = next + 2;
    next += 10;
    // Each collection gets document F-<code>, document date 1 March, due date 31 March, payment
    // form 2 and situation '0'.
    insertCollection(a, "100.00");
    insertCollection(b, "50.50");
    company.commit();
  }

  @Test
  void remittanceTakesBothCollectionsAndItsDeletionReturnsThem() throws Exception {
    // Remittance of type C dated 10 March for both collections; drain keeps column 1 of each row,
    // and the first value is read as the new remittance's code.
    List rows = drain(call(company, "CALL REMESAS_REALIZAR (?,?,?,?,?,?)", date(310), "C", date(331),
        Integer.valueOf(1), Boolean.FALSE, codes(a, b)));
    company.commit();
    Integer remesa = Integer.valueOf(rows.get(0).toString());
    // compareTo ignores scale, so 100.00 + 50.50 matches 150.50 however many decimals TOTALC
    // returns.
    assertEquals(0, new BigDecimal("150.50").compareTo((BigDecimal) first("SELECT TOTALC FROM REMESAS WHERE CODIGO=" + remesa)));
    // Situation '1' marks a collection taken into a remittance.
    assertEquals("1", first("SELECT SITUACION FROM COBROS WHERE CODIGO=" + b));
    assertEquals(remesa, first("SELECT REMESA FROM COBROSREM WHERE COBRO=" + a));

    // Deleting the remittance reverses all three effects checked above: situation back to '0', no
    // COBROSREM link, no REMESAS row; first() returns null when the query finds no row.
    exec(company, "CALL REMESAS_DELETE (?)", remesa);
    company.commit();
    assertEquals("0", first("SELECT SITUACION FROM COBROS WHERE CODIGO=" + a));
    assertEquals(null, first("SELECT REMESA FROM COBROSREM WHERE COBRO=" + a));
    assertEquals(null, first("SELECT CODIGO FROM REMESAS WHERE CODIGO=" + remesa));
  }

  @Test
  void remittanceTotalByFilterAndUnknownTypeIsRefused() throws Exception {
    // The one-argument form only adds up the collections the filter selects.
    List rows = drain(call(company, "CALL REMESAS_REALIZAR (?)", "(DOCUMENTO='F-" + a + "' OR DOCUMENTO='F-" + b + "')"));
    // The filter matches both documents, so the single result is 100.00 + 50.50.
    assertEquals(0, new BigDecimal("150.50").compareTo(new BigDecimal(rows.get(0).toString())));

    // Type "X" is not a remittance type; the rollback afterwards discards whatever the failed call
    // left in the transaction.
    SQLException e = assertThrows(SQLException.class, () -> drain(call(company, "CALL REMESAS_REALIZAR (?,?,?,?,?,?)",
        date(310), "X", date(331), Integer.valueOf(1), Boolean.FALSE, codes(a))));
    company.rollback();
    assertTrue(e.getMessage().contains("Tipo de remesa err"), e.getMessage());
  }

  @Test
  void fractionSplitsACollectionAndZeroIsRefused() throws Exception {
    // Splitting 30.00 off collection a: a keeps the 30.00 fraction and a new collection with the
    // same document takes 100.00 - 30.00 = 70.00, the reverse of PAGO_FRACCIONAR, where the
    // original keeps the rest.
    exec(company, "CALL COBRO_FRACCIONAR (?,?)", Integer.valueOf(a), new BigDecimal("30.00"));
    company.commit();
    // The collection keeps the fraction; a new one with the same data takes the rest.
    assertEquals(0, new BigDecimal("30.00").compareTo((BigDecimal) first("SELECT IMPORTE FROM COBROS WHERE CODIGO=" + a)));
    assertEquals(0, new BigDecimal("70.00").compareTo((BigDecimal) first(
        "SELECT IMPORTE FROM COBROS WHERE DOCUMENTO='F-" + a + "' AND CODIGO<>" + a)));

    SQLException e = assertThrows(SQLException.class, () ->
        exec(company, "CALL COBRO_FRACCIONAR (?,?)", Integer.valueOf(b), BigDecimal.ZERO));
    company.rollback();
    assertTrue(e.getMessage().contains("no puede ser 0"), e.getMessage());
  }

  @Test
  void fractionOfTheWholeAmountIsRefused() throws Exception {
    // A fraction equal to the whole 50.50 is refused; only an amount strictly below the original
    // passes.
    SQLException e = assertThrows(SQLException.class, () ->
        exec(company, "CALL COBRO_FRACCIONAR (?,?)", Integer.valueOf(b), new BigDecimal("50.50")));
    company.rollback();
    assertTrue(e.getMessage().contains("inferior al del importe original"), e.getMessage());
  }

  @Test
  void groupingJoinsTwoCollectionsOnlyForTheirExactSum() throws Exception {
    // 150.00 differs from 100.00 + 50.50, so the grouping is refused and rolled back before the
    // exact sum is tried.
    SQLException e = assertThrows(SQLException.class, () -> group("150.00"));
    company.rollback();
    assertTrue(e.getMessage().contains("modificado"), e.getMessage());

    group("150.50");
    company.commit();
    // Both members point to the same GRUPO, which is the code of a new pending collection of
    // 150.50.
    Object grupo = first("SELECT GRUPO FROM COBROS WHERE CODIGO=" + a);
    assertEquals(grupo, first("SELECT GRUPO FROM COBROS WHERE CODIGO=" + b));
    assertEquals(0, new BigDecimal("150.50").compareTo((BigDecimal) first("SELECT IMPORTE FROM COBROS WHERE CODIGO=" + grupo)));
    assertEquals("0", first("SELECT SITUACION FROM COBROS WHERE CODIGO=" + grupo));
  }

  @Test
  void settlingMarksBothCollectionsPaid() throws Exception {
    // One row per collection, in the field order collectionRow builds: code, 1, amount.
    XArray rows = new XArray(2);
    rows.add(collectionRow(a, "100.00"));
    rows.add(collectionRow(b, "50.50"));
    // Settling on 15 March moves both collections to situation '2' and stamps that date as
    // FECHAPAG.
    exec(company, "CALL COBROS_REALIZAR (?,?,?,?,?,?,?)", null, null, date(315), Boolean.FALSE, null, null, rows);
    company.commit();
    assertEquals("2", first("SELECT SITUACION FROM COBROS WHERE CODIGO=" + a));
    assertEquals(date(315), first("SELECT FECHAPAG FROM COBROS WHERE CODIGO=" + b));
  }

  @Test
  void riskUpdatePaysTheDueEffectsOfADiscountRemittance() throws Exception {
    // Type D remittance; the risk update is dated 31 December, after the 31 March due dates, so
    // both effects count as paid.
    List rows = drain(call(company, "CALL REMESAS_REALIZAR (?,?,?,?,?,?)", date(310), "D", date(331),
        Integer.valueOf(1), Boolean.FALSE, codes(a, b)));
    company.commit();
    Integer remesa = Integer.valueOf(rows.get(0).toString());

    drain(call(company, "CALL REMESAS_ACT_RIESGOS (?,?)", date(1231), Integer.valueOf(1)));
    company.commit();
    assertEquals("2", first("SELECT SITUACION FROM COBROS WHERE CODIGO=" + a));
    assertEquals(0, new BigDecimal("150.50").compareTo((BigDecimal) first("SELECT TOTPAG FROM REMESAS WHERE CODIGO=" + remesa)));
    // After the update the whole 150.50 has moved from TOTALC to TOTPAG.
    assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) first("SELECT TOTALC FROM REMESAS WHERE CODIGO=" + remesa)));
  }

  /** 'Al Cobro' deletes the effect's unpaid entry; a later 'Al Cobro' leaves the entry that took its number. */
  @Test
  void backToCollectionKeepsTheEntryThatReusedTheDeletedNumber() throws Exception {
    // The order matters: a's unpaid entry is made and then deleted by 'Al Cobro', b's unpaid entry
    // is made next and takes the freed number, and only then do the risk update and a second 'Al
    // Cobro' on a run; b's entry must still exist in ASIENTOS afterwards.
    drain(call(company, "CALL REMESAS_REALIZAR (?,?,?,?,?,?)", date(310), "C", date(331), Integer.valueOf(1), Boolean.TRUE,
        codes(a, b)));
    String unpaid = "CALL REMESAS_EF_IMPREC (?,?,?,?,?,?)";
    exec(company, unpaid, Integer.valueOf(a), BigDecimal.ZERO, BigDecimal.ZERO, null, Boolean.FALSE, date(401));
    exec(company, "CALL REMESAS_EF_ALCOBRO (?)", Integer.valueOf(a));
    exec(company, unpaid, Integer.valueOf(b), BigDecimal.ZERO, BigDecimal.ZERO, null, Boolean.FALSE, date(401));
    exec(company, "CALL REMESAS_ACT_RIESGOS (?)", Integer.valueOf(a));
    exec(company, "CALL REMESAS_EF_ALCOBRO (?)", Integer.valueOf(a));
    company.commit();
    Object entry = first("SELECT ASIENTO FROM COBROSREM WHERE COBRO=" + b);
    assertEquals(entry, first("SELECT CODIGO FROM ASIENTOS WHERE CODIGO=" + entry));
  }

  @Test
  void lettersListTheClientTotalThenEachPendingCollection() throws Exception {
    // Both document dates move to 1 December so that the report's 1 December to 1 December range
    // selects them.
    exec(company, "UPDATE COBROS SET FECHADOC=? WHERE CODIGO=?", date(1201), Integer.valueOf(a));
    exec(company, "UPDATE COBROS SET FECHADOC=? WHERE CODIGO=?", date(1201), Integer.valueOf(b));
    company.commit();
    // The first row is client 1's total of 100.00 + 50.50; each later row is one collection, with
    // its document and situation text.
    ResultSet rs = call(company, "CALL INF_COBROS_CARTAS (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", Integer.valueOf(1),
        null, null, date(1201), date(1201), Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, null,
        Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null, null, null, null);
    assertTrue(rs.next());
    assertEquals(1, rs.getInt("CLIENTE"));
    assertEquals(0, new BigDecimal("150.50").compareTo(rs.getBigDecimal("IMPORTE")));
    StringBuilder details = new StringBuilder();
    while (rs.next()) details.append(rs.getString("DOCUMENTO").trim()).append(':').append(rs.getString("SITUACION")).append(' ');
    assertEquals("F-" + a + ":Pendiente F-" + b + ":Pendiente ", details.toString());
  }

  @Test
  void assigningAManagerSkipsCollectionsThatAreNoLongerPending() throws Exception {
    // Collection b is marked paid before the assignment, so only a takes manager type R, code 7,
    // and b keeps GESTIPO null.
    exec(company, "UPDATE COBROS SET SITUACION='2' WHERE CODIGO=?", Integer.valueOf(b));
    exec(company, "CALL COBROS_ASIGNAR (?,?,?)", "R", Integer.valueOf(7), codes(a, b));
    company.commit();
    assertEquals("R", first("SELECT GESTIPO FROM COBROS WHERE CODIGO=" + a));
    assertEquals(7, first("SELECT GESCODIGO FROM COBROS WHERE CODIGO=" + a));
    assertEquals(null, first("SELECT GESTIPO FROM COBROS WHERE CODIGO=" + b));
  }

  @Test
  void receiptsAreGeneratedForEachInvoiceNumberOfTheRange() throws Exception {
    // Form 3 prints receipts; both collections move to it, and invoices 1 and 2 of the first
    // IVASREP serie are linked to a and b through COBROSIVA.
    exec(company, "INSERT INTO FORMASPAGO (CODIGO,NOMBRE,TIPO,RECIBOS) VALUES (3,'Recibo',1,TRUE)");
    String serie = (String) first("SELECT CODIGO FROM IVASREP");
    for (int n = 1; n <= 2; n++) {
      int codigo = n == 1 ? a : b;
      exec(company, "UPDATE COBROS SET FORMAPAGO=3 WHERE CODIGO=?", Integer.valueOf(codigo));
      exec(company, "INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FECHAREG) VALUES (?,?,?,?)", Integer.valueOf(YEAR), serie,
          Integer.valueOf(n), date(301));
      exec(company, "INSERT INTO COBROSIVA (ANYO,SERIE,NUMERO,COBRO) VALUES (?,?,?,?)", Integer.valueOf(YEAR), serie,
          Integer.valueOf(n), Integer.valueOf(codigo));
    }
    // Running the range 1 to 2 twice must still leave exactly two receipts, with receipt 2
    // carrying b's 50.50.
    for (int run = 0; run < 2; run++)  // a second run replaces the receipts
      exec(company, "CALL RECIBOS_GENERAR (?,?,?,?)", Integer.valueOf(YEAR), serie, Integer.valueOf(1), Integer.valueOf(2));
    company.commit();
    String where = " FROM RECIBOS WHERE ANYO=" + YEAR + " AND SERIE='" + serie + "'";
    assertEquals(2, ((Number) first("SELECT COUNT" + where)).intValue());
    assertEquals(0, new BigDecimal("50.50").compareTo((BigDecimal) first("SELECT IMPORTE" + where + " AND NUMERO=2")));
  }

  /**
   * Groups a and b for client 1 under document AGR-1 with payment form 2; the amount must equal
   * their sum for the call to succeed.
   */
  private void group(String importe) throws SQLException {
    exec(company, "CALL COBROS_AGRUPAR (?,?,?,?,?,?,?,?,?,?,?)", Integer.valueOf(1), new BigDecimal(importe),
        date(430), date(430), "AGR-1", date(401), Integer.valueOf(2), null, null, Boolean.FALSE, codes(a, b));
  }

  private static XArray collectionRow(int codigo, String importe) {
    XArray row = new XArray(3);
    row.add(Integer.valueOf(codigo));
    row.add(Integer.valueOf(1));
    row.add(new BigDecimal(importe));
    return row;
  }

  private static void insertCollection(int codigo, String importe) throws SQLException {
    exec(company, "INSERT INTO COBROS (CODIGO,CLIENTE,DOCUMENTO,FECHADOC,FECHAVEN,FORMAPAGO,IMPORTE,CAMBIO,SITUACION,"
        + "IMPAGASTO,RECIBIDO) VALUES (?,1,?,?,?,2,?,1,'0',FALSE,FALSE)", Integer.valueOf(codigo), "F-" + codigo,
        date(301), date(331), new BigDecimal(importe));
  }

  private static XArray codes(int... codigos) {
    XArray a = new XArray(codigos.length);
    for (int c : codigos) a.add(Integer.valueOf(c));
    return a;
  }

  private static XDate date(int monthDay) {
    return new XDate(YEAR * 10000 + monthDay);
  }

  /**
   * Reads only column 1 of each row and leaves the result set unclosed.
   */
  private static List drain(ResultSet rs) throws SQLException {
    List rows = new ArrayList();
    while (rs.next()) rows.add(rs.getObject(1));
    return rows;
  }

  /**
   * Returns column 1 of the first row, or null when there is none; String values are trimmed, so
   * comparisons with literals such as "1" do not depend on trailing spaces.
   */
  private static Object first(String sql) throws SQLException {
    Statement st = company.createStatement();
    ResultSet rs = st.executeQuery(sql);
    Object value = rs.next() ? rs.getObject(1) : null;
    st.close();
    return value instanceof String ? ((String) value).trim() : value;
  }

}
