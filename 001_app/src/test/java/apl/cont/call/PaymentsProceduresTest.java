/*
 * Exercises the payment and cheque procedures on the shared demo company. Before each test
 * twoPendingPayments inserts two fresh pending payments of supplier 1 and commits; payByCheque
 * pays both with one cheque, and several tests build on it. Each cheque test takes a new serie
 * from the static counter, so its cheque number 1 is not already taken. Refusals go through
 * assertRefused, which rolls back after the exception, so later steps in the same test start from
 * committed data.
 */
package apl.cont.call;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static apl.cont.call.DemoCompany.call;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import lib.util.XArray;
import lib.util.XDate;

/**
 * The procedures behind payments and cheques, on two pending payments
 * (100.00 and 50.50) of the demo company's supplier 1, new for each test: splitting, paying both
 * with one cheque of bank 1, the cover-letter rows of that cheque, its bank charge and undo, and
 * a direct-debit order with its bank-file rows.
 */
class PaymentsProceduresTest {
  static final int YEAR = DemoCompany.YEAR;
  static Connection cont;
  static Connection company;

  @BeforeAll
  static void createDemoCompany() throws Exception {
    DemoCompany.open();
    cont = DemoCompany.cont;
    company = DemoCompany.company;
  }

  @AfterAll
  static void cleanUp() throws Exception {
    DemoCompany.close();
    company = cont = null;
  }

  /**
   * Static counters survive JUnit's new instance per test: payments run 100/101, 110/111, and so
   * on, and series gives S1, S2 and so on.
   */
  static int next = 100;
  static int series = 0;
  int a, b;

  @BeforeEach
  void twoPendingPayments() throws Exception {
    // Ten codes apart, so the payment a split numbers after them is free.
    a = next;
    b = next + 1;
    next += 10;
    insertPayment(a, "100.00");
    insertPayment(b, "50.50");
    company.commit();
  }

  @Test
  void splitLeavesTheRestAndCopiesTheFraction() throws Exception {
    // Splitting 30.00 off payment a leaves it 100.00 - 30.00 = 70.00 and creates a copy with the
    // same document for 30.00; BigDecimal equals also compares scale, so 70.00 must come back with
    // two decimals.
    exec("CALL PAGO_FRACCIONAR (?,?)", Integer.valueOf(a), new BigDecimal("30.00"));
    company.commit();
    assertEquals(new BigDecimal("70.00"), first("SELECT IMPORTE FROM PAGOS WHERE CODIGO=" + a));
    assertEquals(new BigDecimal("30.00"),
        first("SELECT IMPORTE FROM PAGOS WHERE DOCUMENTO='F-" + a + "' AND CODIGO<>" + a));
  }

  @Test
  void splitRefusesZeroTooMuchAnUnknownAndAnIssuedPayment() throws Exception {
    // Checked in order: zero, 100.01 above the 100.00 original, unknown code 99999, then b after
    // payByCheque has issued it and it is no longer pending.
    assertRefused("no debe ser 0", "CALL PAGO_FRACCIONAR (?,?)", Integer.valueOf(a), BigDecimal.ZERO);
    assertRefused("inferior al del importe original", "CALL PAGO_FRACCIONAR (?,?)", Integer.valueOf(a),
        new BigDecimal("100.01"));
    assertRefused("No se ha encontrado", "CALL PAGO_FRACCIONAR (?,?)", Integer.valueOf(99999),
        BigDecimal.ONE);
    payByCheque("S" + (++series));
    assertRefused("pendientes", "CALL PAGO_FRACCIONAR (?,?)", Integer.valueOf(b), BigDecimal.ONE);
  }

  @Test
  void oneChequePaysBothAndItsLetterListsThem() throws Exception {
    String serie = "S" + (++series);
    payByCheque(serie);
    // Situation '1' marks a payment issued by cheque but not yet charged.
    assertEquals("1", first("SELECT SITUACION FROM PAGOS WHERE CODIGO=" + a));
    assertEquals(new BigDecimal("150.50"), first("SELECT IMPORTE FROM TALONARIO WHERE TIPO='C' AND BANCO=1"
        + " AND SERIE='" + serie + "' AND NUMERO=1"));
    // Both payments go on the single cheque 1, so no cheque 2 exists in the serie.
    assertNull(first("SELECT NUMERO FROM TALONARIO WHERE TIPO='C' AND BANCO=1 AND SERIE='" + serie
        + "' AND NUMERO=2"));

    // Cheque range 1 to 1: one header row, then one row per payment, whose amounts must add up to
    // 100.00 + 50.50.
    ResultSet rs = call(company, "CALL INF_TALONARIO_CARTAS (?,?,?,?,?)", "C", Integer.valueOf(1), serie,
        Integer.valueOf(1), Integer.valueOf(1));
    assertTrue(rs.next());
    assertEquals(Integer.valueOf(1), rs.getObject("NUMERO"));
    assertEquals("Proveedor Uno", rs.getString("NOMBREF").trim());
    int payments = 0;
    BigDecimal total = BigDecimal.ZERO;
    while (rs.next()) {
      assertNull(rs.getObject("NUMERO"));
      total = total.add(rs.getBigDecimal("IMPORTE"));
      payments++;
    }
    assertEquals(2, payments);
    assertEquals(new BigDecimal("150.50"), total);
  }

  @Test
  void bankChargePaysTheChequeAndItsUndoIssuesItAgain() throws Exception {
    String serie = "S" + (++series);
    payByCheque(serie);
    // The charge selection is a list of cheques, each given as type, serie and number.
    XArray cheque = new XArray(3);
    cheque.add("C");
    cheque.add(serie);
    cheque.add(Integer.valueOf(1));
    XArray selection = new XArray(1);
    selection.add(cheque);
    // Charging on 20 May stamps FCARGO and moves the payments to '2'; the undo below clears FCARGO
    // and returns them to '1'.
    exec("CALL TALONARIO_CARGAR (?,?,?)", Integer.valueOf(1), date(520), selection);
    company.commit();
    String where = " FROM TALONARIO WHERE TIPO='C' AND BANCO=1 AND SERIE='" + serie + "' AND NUMERO=1";
    assertEquals(date(520), first("SELECT FCARGO" + where));
    assertEquals("2", first("SELECT SITUACION FROM PAGOS WHERE CODIGO=" + b));

    exec("CALL TALONARIO_ANULAR_CARGO (?,?,?,?)", "C", Integer.valueOf(1), serie, Integer.valueOf(1));
    company.commit();
    assertNull(first("SELECT FCARGO" + where));
    assertEquals("1", first("SELECT SITUACION FROM PAGOS WHERE CODIGO=" + b));
  }

  /** A pagaré charged on realization with entries names no entry once its charge is undone. */
  @Test
  void undoneChargeTakesItsEntryOffThePagare() throws Exception {
    String serie = "S" + (++series);
    // Type P with both flags set, a value of 26 and account 5720000000, unlike payByCheque, which
    // passes FALSE, FALSE and nulls; this realization stores a charge entry in ASIENTOCAR.
    ResultSet rs = call(company, "CALL PAGOS_REALIZAR (?,?,?,?,?,?,?,?,?,?,?,?)", "PAGO", Integer.valueOf(1),
        date(510), "P", date(515), serie, Integer.valueOf(1), Boolean.TRUE, Boolean.TRUE, Integer.valueOf(26),
        "5720000000", codes());
    while (rs.next());
    company.commit();
    String where = " FROM TALONARIO WHERE TIPO='P' AND BANCO=1 AND SERIE='" + serie + "' AND NUMERO=1";
    assertTrue(first("SELECT ASIENTOCAR" + where) != null);
    exec("CALL TALONARIO_ANULAR_CARGO (?,?,?,?)", "P", Integer.valueOf(1), serie, Integer.valueOf(1));
    company.commit();
    assertNull(first("SELECT ASIENTOCAR" + where));
  }

  @Test
  void directDebitNeedsTheBankSeriesAndItsBankFileListsBothPayments() throws Exception {
    // Without a direct-debit serie on bank 1 the realization is refused; once DOMSERIE and
    // DOMSUFIJO are set, the same call succeeds.
    assertRefused("serie para los pagos domiciliados", "CALL PAGOS_REALIZAR (?,?,?,?,?,?,?,?,?,?,?,?)", "PAGO",
        Integer.valueOf(1), date(510), "D", null, null, null, Boolean.FALSE, Boolean.FALSE, null, null,
        codes());
    exec("UPDATE BANCOS SET DOMSERIE='DOM',DOMSUFIJO='000' WHERE CODIGO=1");
    ResultSet rs = call(company, "CALL PAGOS_REALIZAR (?,?,?,?,?,?,?,?,?,?,?,?)", "PAGO", Integer.valueOf(1),
        date(510), "D", null, null, null, Boolean.FALSE, Boolean.FALSE, null, null, codes());
    assertTrue(rs.next());
    // The DOMPAGO column of the first row is the code of the new direct-debit order.
    Object order = rs.getObject("DOMPAGO");
    company.commit();
    assertEquals(new BigDecimal("150.50"), first("SELECT TOTAL FROM DOMPAGOS WHERE CODIGO=" + order));

    rs = call(company, "CALL DOMPAGOS_DISCO (?)", order);
    // The bank-file rows of each payment carry PAGO; the order and note rows do not.
    BigDecimal total = BigDecimal.ZERO;
    int payments = 0;
    while (rs.next()) {
      if (rs.getObject("PAGO") == null) continue;
      total = total.add(rs.getBigDecimal("IMPORTE"));
      payments++;
    }
    assertEquals(2, payments);
    assertEquals(new BigDecimal("150.50"), total);
    // Puts bank 1 back to no direct-debit serie once the checks are done.
    exec("UPDATE BANCOS SET DOMSERIE=NULL WHERE CODIGO=1");
    company.commit();
  }

  private XArray codes() {
    XArray codes = new XArray(2);
    codes.add(Integer.valueOf(a));
    codes.add(Integer.valueOf(b));
    return codes;
  }

  /** Both payments by one cheque of bank 1, numbered from 1 in the given series, without entries. */
  private void payByCheque(String serie) throws SQLException {
    // Bank 1, realization on 10 May, charge date 15 May, first number 1; both flags FALSE and the
    // nulls mean no entries are made.
    ResultSet rs = call(company, "CALL PAGOS_REALIZAR (?,?,?,?,?,?,?,?,?,?,?,?)", "PAGO", Integer.valueOf(1),
        date(510), "C", date(515), serie, Integer.valueOf(1), Boolean.FALSE, Boolean.FALSE, null, null, codes());
    while (rs.next());
    company.commit();
  }

  /**
   * String.valueOf keeps the check from failing on a null message; the rollback discards the
   * failed call's work before the next step.
   */
  private void assertRefused(String message, String sql, Object... args) throws Exception {
    SQLException e = assertThrows(SQLException.class, () -> exec(sql, args));
    assertTrue(String.valueOf(e.getMessage()).contains(message), e.getMessage());
    company.rollback();
  }

  /**
   * Each payment is for supplier 1 with document F-<code>, dated 1 April, due 30 April, payment
   * form 1 and situation '0'.
   */
  private static void insertPayment(int codigo, String importe) throws SQLException {
    exec("INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,DOCUMENTO,FECHADOC,FECHAVEN,FORMAPAGO,IMPORTE,CAMBIO,"
        + "SITUACION) VALUES (?,'P',1,?,?,?,1,?,1,'0')", Integer.valueOf(codigo), "F-" + codigo, date(401),
        date(430), new BigDecimal(importe));
  }

  private static XDate date(int monthDay) {
    return new XDate(YEAR * 10000 + monthDay);
  }

  /**
   * Unlike DemoCompany.exec, this one always runs on this class's company connection.
   */
  private static void exec(String sql, Object... args) throws SQLException {
    PreparedStatement ps = company.prepareStatement(sql);
    for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
    ps.executeUpdate();
    ps.close();
  }

  /**
   * Column 1 of the first row, or null when there is none; strings are trimmed before comparison.
   */
  private static Object first(String sql) throws SQLException {
    Statement st = company.createStatement();
    ResultSet rs = st.executeQuery(sql);
    Object value = rs.next() ? rs.getObject(1) : null;
    st.close();
    return value instanceof String ? ((String) value).trim() : value;
  }

}
