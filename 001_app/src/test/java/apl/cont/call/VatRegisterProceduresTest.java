/*
 * Tests that FRM_IVA builds an invoice's bookkeeping from a single INSERT call. Each test builds
 * one invoice with insert() and commits it. It then checks what the procedure derived: the invoice
 * number, the entry lines, the collection or payment, and the row that links that collection or
 * payment to the invoice. Both tests share the one demo company connection, so rows from one test
 * remain when the other runs. The received-invoice test therefore looks its entry number up
 * instead of assuming one.
 */
package apl.cont.call;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * An issued and a received invoice entered through FRM_IVA as the register and the
 * import send them, with their entry and their collection or payment.
 */
class VatRegisterProceduresTest {
  static final int YEAR = DemoCompany.YEAR;
  static Connection company;

  @BeforeAll
  static void createDemoCompany() throws Exception {
    DemoCompany.open();
    company = DemoCompany.company;
  }

  @AfterAll
  static void cleanUp() throws Exception {
    DemoCompany.close();
    company = null;
  }

  @Test
  void issuedInvoiceMakesEntryAndCollection() throws Exception {
    insert("IVAREP", "V", "C", "1000", "21", "210", "7000000000");
    company.commit();
    // FRM_IVA numbers the invoice, posts customer against sales and output VAT, and leaves one
    // pending collection for the total, linked to the invoice.
    assertEquals("[" + YEAR + " V 1 1 F-1]", query("SELECT ANYO,SERIE,NUMERO,ASIENTO,DOCUMENTO FROM IVAREP"));
    // The customer is debited the total 1210.00 (1000 base plus 210 tax), and sales and output VAT
    // are credited 1000.00 and 210.00.
    assertEquals("[1 4300000000 true 1210.00][2 7000000000 false 1000.00][3 4770000000 false 210.00]",
        query("SELECT LINEA,CUENTA,ESDEBE,VALOR FROM APUNTES WHERE ASIENTO=1"));
    // SITUACION 0 is the state a new collection has; the amount is the invoice total.
    assertEquals("[1 1 1210.00 0]", query("SELECT CODIGO,CLIENTE,IMPORTE,SITUACION FROM COBROS"));
    assertEquals("[1 " + YEAR + " V 1]", query("SELECT COBRO,ANYO,SERIE,NUMERO FROM COBROSIVA"));
  }

  @Test
  void receivedInvoiceMakesEntryAndPayment() throws Exception {
    insert("IVASOP", "C", "P", "300", "21", "63", "6000000000");
    company.commit();
    ResultSet rs = company.createStatement().executeQuery("SELECT ASIENTO FROM IVASOP WHERE SERIE='C'");
    rs.next();
    Object entry = rs.getObject(1);
    assertEquals("[4000000000 false 363.00][6000000000 true 300.00][4720000000 true 63.00]",
        query("SELECT CUENTA,ESDEBE,VALOR FROM APUNTES WHERE ASIENTO=" + entry));
    assertEquals("[1 P 1 363.00 0]", query("SELECT CODIGO,CONTIP,CONCOD,IMPORTE,SITUACION FROM PAGOS"));
    assertEquals("[1 " + YEAR + " C 1]", query("SELECT PAGO,ANYO,SERIE,NUMERO FROM PAGOSIVA"));
  }

  private static void insert(String table, String serie, String contip, String base, String rate, String tax, String account)
      throws SQLException {
    // Both dates are 15 January of the demo year.
    XDate date = new XDate(YEAR * 10000 + 115);
    XMap v = new XMap();
    v.put("ANYO", YEAR);
    v.put("SERIE", serie);
    v.put("NUMERO", null);
    v.put("CONTIP", contip);
    v.put("CONCOD", 1);
    v.put("FECHAREG", date);
    v.put("FECHADOC", date);
    v.put("DOCUMENTO", "F-1");
    v.put("CAMBIO", BigDecimal.ONE);
    // Of the eighteen rate and surcharge fields, only IVABIM1, IVAPOR1 and IVAIMP1 get the given
    // values; all the rest get 0.
    for (int i = 1; i <= 3; i++)
      for (String c : new String[] {"IVABIM", "IVAPOR", "IVAIMP", "RECBIM", "RECPOR", "RECIMP"})
        v.put(c + i, new BigDecimal(i == 1 && c.equals("IVABIM") ? base : i == 1 && c.equals("IVAPOR") ? rate
            : i == 1 && c.equals("IVAIMP") ? tax : "0"));
    for (String c : new String[] {"BASEEX", "PRONPAGO", "GASTOSF", "BASERET", "PORRET", "IMPRET"}) v.put(c, BigDecimal.ZERO);
    v.put("FORMAPAGO", 1);
    // The counterpart line carries the account and the base only, without the tax.
    XArray line = new XArray();
    line.add(account);
    line.add(null);
    line.add(new BigDecimal(base));
    XArray lines = new XArray();
    lines.add(line);
    XArray params = new XArray();
    params.add(Boolean.TRUE);
    params.add(Boolean.TRUE);
    params.add(lines);
    // The table, the values map and the flags with lines go in as three objects; 'INSERT' is the
    // procedure's mode.
    PreparedStatement ps = company.prepareStatement("CALL FRM_IVA ('INSERT',?,?,?)");
    ps.setObject(1, table);
    ps.setObject(2, v);
    ps.setObject(3, params);
    ps.executeUpdate();
    ps.close();
  }

  private static String query(String sql) throws SQLException {
    // DemoCompany.rows renders each row as space-separated values in brackets, so several rows
    // read like [..][..].
    return DemoCompany.rows(company, sql);
  }
}
