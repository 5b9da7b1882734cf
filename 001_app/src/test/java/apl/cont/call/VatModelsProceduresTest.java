/*
 * Tests the VAT model exports and reports on the demo company, with fixtures built once before any
 * test runs. Setup adds two issued series and one received series, sets CIVARD of IVATIPOS code 1
 * and enters four invoices through FRM_IVA. The tests read the 347 and 349 record lines, the
 * consumption report, the deferred-VAT listing and refusal, the register lock and the
 * issued-invoice print. Export and consumption calls run on fresh() connections, which are
 * gathered in `windows` and closed in cleanUp. The lock test commits its lock date, so that date
 * stays in force for the rest of the class.
 */
package apl.cont.call;

import static apl.cont.call.DemoCompany.call;
import static apl.cont.call.DemoCompany.exec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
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
import lib.util.XMap;

/**
 * The VAT models and reports on the demo company, with invoices entered through FRM_IVA:
 * V/1 (3500 at 21%) and E/1 (500 exempt intra-EU delivery) to customer 1, D/1 (400 at 21%, deferred
 * series) to customer 1, and I/1 (800 at 21%, intra-EU acquisition) from supplier 1.
 */
class VatModelsProceduresTest {
  static final int YEAR = DemoCompany.YEAR;
  static Connection company;
  static List<Connection> windows = new ArrayList<>();

  @BeforeAll
  static void createDemoCompany() throws Exception {
    DemoCompany.open();
    company = DemoCompany.company;
    // The three series share this column list; IVASREP ends it with REBU and IVASSOP ends it with
    // DUA.
    String series = " (CODIGO,NOMBRE,CONTRAP,TIPOFAC,TIPOREG,TIPOPER,EXENTO,ISP,";
    exec(company, "INSERT INTO IVASREP" + series + "REBU) VALUES ('E','UE','7000000000','N','V','I',FALSE,FALSE,FALSE)");
    exec(company, "INSERT INTO IVASREP" + series + "REBU) VALUES ('D','Caja','7000000000','D','V','N',FALSE,FALSE,FALSE)");
    exec(company, "INSERT INTO IVASSOP" + series + "DUA) VALUES ('I','UE','6000000000','N','C','I',FALSE,FALSE,FALSE)");
    exec(company, "UPDATE IVATIPOS SET CIVARD='4770000000' WHERE CODIGO=1");
    // monthDay 120 is 20 January. V/1 has base 3500 and tax 735.00, E/1 (10 February) has 500
    // exempt only, D/1 (15 February) has base 400 and I/1 (12 March) has base 800 from supplier 1.
    invoice(company, "IVAREP", "V", "C", 120, "3500", "0");
    invoice(company, "IVAREP", "E", "C", 210, "0", "500");
    invoice(company, "IVAREP", "D", "C", 215, "400", "0");
    invoice(company, "IVASOP", "I", "P", 312, "800", "0");
    company.commit();
  }

  @AfterAll
  static void cleanUp() throws Exception {
    for (Connection c : windows) c.close();
    DemoCompany.close();
    company = null;
  }

  @Test
  void model347DeclaresTheCustomerAboveTheThreshold() throws Exception {
    // 4235 of V/1 and 484 of D/1; the intra-EU delivery belongs to the 349.
    List lines = lines(call(fresh(), "CALL INF_IVA_347 (?,?,?,?,?,?,?,?,?,?,?)", "Empresa", "B12345678", YEAR, "T", null,
        1, null, null, "Contacto", 600000000, Boolean.FALSE));
    // lines() keeps only record lines, so the two are the single customer detail record and the
    // summary. The 000000000471900 in the pattern is 4235.00 + 484.00 = 4719.00 written in cents.
    assertEquals(2, lines.size(), lines.toString());
    // The detail records come first, the summary record last.
    assertTrue(lines.get(0).toString().matches("2347" + YEAR + "B12345678 +VENTAS CONTADO +D99 +B 000000000471900 .*"), lines.toString());
  }

  @Test
  void model349WritesTheCompanyNifBeforeItsNameAndBothIntraEuOperations() throws Exception {
    // Parameters in the order Model349Export binds them: name, NIF, year, period, bimonthly, ...
    List lines = lines(call(fresh(), "CALL INF_IVA_349 (?,?,?,?,?,?,?,?,?,?,?)", "Empresa", "B12345678", YEAR, "1T",
        Boolean.FALSE, "T", "  ", 1, null, "Contacto", 600000000));
    // The summary record comes third, after the delivery E0000000050000 (500.00 in cents) and the
    // acquisition A0000000080000 (800.00).
    assertTrue(lines.get(2).toString().startsWith("1349" + YEAR + "B12345678EMPRESA "), lines.toString());
    assertTrue(lines.get(0).toString().matches("2349" + YEAR + "B12345678 +VENTAS CONTADO +E0000000050000 .*"), lines.toString());
    assertTrue(lines.get(1).toString().matches(".*PROVEEDOR UNO +A0000000080000 .*"), lines.toString());
  }

  @Test
  void consumptionSumsTheCustomerInvoicesButNotTheDeferredOnes() throws Exception {
    // The first call takes twelve arguments: the whole year from 1 January to 31 December, contact
    // type C and filters left null or FALSE. It does the work and answers only with progress rows.
    XArray args = new XArray();
    for (Object o : new Object[] {new XDate(YEAR * 10000 + 101), new XDate(YEAR * 10000 + 1231), "C", null, null, null, null,
        null, null, Boolean.FALSE, Boolean.FALSE, null}) args.add(o);
    Connection c = fresh();
    ResultSet rs = call(c, "CALL INF_IVA_CONSUMOS (?)", args);
    while (rs.next()) assertEquals(Boolean.FALSE, rs.getObject("ERROR"));
    XArray read = new XArray();
    for (Object o : new Object[] {null, null, null, Boolean.FALSE}) read.add(o);
    // The second call, with four arguments, reads what the first one left on the same connection.
    // That is why both calls use c rather than another fresh() connection.
    List rows = rows(call(c, "CALL INF_IVA_CONSUMOS (?)", read));
    assertEquals(1, rows.size(), rows.toString());
    // 4735.00 is V/1's 4235.00 plus E/1's 500.00 exempt; D/1's 484.00 is absent because its series
    // is deferred.
    assertTrue(((String) rows.get(0)).contains("NOMBREF=Ventas Contado") && ((String) rows.get(0)).contains("CONSUMO=4735.00"), rows.toString());
  }

  @Test
  void deferredInvoiceIsListedAndCannotBeFinishedWhileItsCollectionIsPending() throws Exception {
    List rows = rows(call(company, "CALL INF_IVA_DIFERIDO (?)", "IVAREP"));
    // 484.00 is D/1's total: 400 plus 21% tax.
    assertTrue(rows.toString().contains("484.00"), rows.toString());
    // Finishing D/1 is refused because the collection FRM_IVA created for it has not been
    // collected.
    SQLException e = assertThrows(SQLException.class, () -> call(company, "CALL IVA_DIFERIDO (?,?,?,?,?,?,?,?,?)", "REP",
        Boolean.TRUE, YEAR, "D", 1, YEAR, "V", 2, new XDate(YEAR * 10000 + 430)).next());
    assertTrue(e.getMessage().contains("Hay cobros/pagos pendientes."), e.getMessage());
  }

  @Test
  void lockedRegisterRefusesAnInvoiceDatedBeforeTheLock() throws Exception {
    // The rows are drained so the procedure runs to completion, and the commit makes 31 January
    // the lock date for later connections.
    ResultSet rs = call(company, "CALL IVA_BLOQUEAR (?)", new XDate(YEAR * 10000 + 131));
    while (rs.next()) { }
    company.commit();
    // A register window opened now reads the lock date (FRM_IVA keeps PARIVA per connection).
    Connection c = fresh();
    // 25 January falls before the 31 January lock, so FRM_IVA refuses the invoice.
    SQLException e = assertThrows(SQLException.class, () -> invoice(c, "IVAREP", "V", "C", 125, "10", "0"));
    assertTrue(e.getMessage().contains("El registro de IVA est\u00e1 bloqueado hasta la fecha"), e.getMessage());
    // 15 January is earlier than the current lock, so the procedure refuses to move the lock back;
    // the rollback then discards that failed call's work.
    SQLException back = assertThrows(SQLException.class, () -> call(company, "CALL IVA_BLOQUEAR (?)", new XDate(YEAR * 10000 + 115)).next());
    assertTrue(back.getMessage().contains("La nueva fecha de bloqueo debe ser posterior a la actual."), back.getMessage());
    company.rollback();
  }

  @Test
  void issuedInvoicePrintCarriesItsCustomerAndTotal() throws Exception {
    List rows = rows(call(company, "CALL INF_IVAREP_FACTURAS (?,?,?,?,?,?,?)", YEAR, "V", 1, "C", 1, 1, 1));
    assertTrue(rows.get(0).toString().contains("NOMBREF=Ventas Contado"), rows.get(0).toString());
    // 4235.00 is V/1's 3500 base plus its 735.00 tax.
    assertTrue(rows.toString().contains("4235.00"), rows.toString());
  }

  /** A connection of its own, as each export window opens: the consumption tables are per connection. */
  private static Connection fresh() throws SQLException {
    // Registering the connection in windows is what lets cleanUp close it; the last element is the
    // one just added.
    windows.add(db.jdbc.ConnectionFactory.connect("jdbc:bd4://CONT_" + YEAR + "_1", "DBA", "SQL"));
    return windows.get(windows.size() - 1);
  }

  private static List lines(ResultSet rs) throws SQLException {
    List lines = new ArrayList();
    // Progress rows ("Paso 1: ...") come between the records.
    while (rs.next()) if (rs.getString("LINEA").matches("[12]34[79].*")) lines.add(rs.getString("LINEA"));
    return lines;
  }

  private static List rows(ResultSet rs) throws SQLException {
    List rows = new ArrayList();
    int n = rs.getMetaData().getColumnCount();
    while (rs.next()) {
      StringBuilder b = new StringBuilder();
      // Null columns are left out, so each row reads as NAME=value pairs that the assertions
      // search with contains.
      for (int i = 1; i <= n; i++) if (rs.getObject(i) != null) b.append(rs.getMetaData().getColumnName(i)).append('=').append(rs.getObject(i)).append(' ');
      rows.add(b.toString().trim());
    }
    return rows;
  }

  /** An invoice through FRM_IVA as the register sends it, with its entry and collection/payment. */
  private static void invoice(Connection cn, String table, String serie, String contip, int monthDay, String base, String exempt) throws SQLException {
    // monthDay 120 gives 20 January; DOCUMENTO becomes the series plus "-1", for example V-1, and
    // the null NUMERO leaves numbering to FRM_IVA.
    XDate date = new XDate(YEAR * 10000 + monthDay);
    XMap v = new XMap();
    for (Object[] kv : new Object[][] {{"ANYO", YEAR}, {"SERIE", serie}, {"NUMERO", null}, {"CONTIP", contip}, {"CONCOD", 1},
        {"FECHAREG", date}, {"FECHADOC", date}, {"DOCUMENTO", serie + "-1"}, {"CAMBIO", BigDecimal.ONE}, {"FORMAPAGO", 1}})
      v.put(kv[0], kv[1]);
    // All three rate slots and their surcharges start at zero, and only slot 1 then gets the base
    // at 21%.
    for (int i = 1; i <= 3; i++)
      for (String c : new String[] {"IVABIM", "IVAPOR", "IVAIMP", "RECBIM", "RECPOR", "RECIMP"}) v.put(c + i, BigDecimal.ZERO);
    v.put("IVABIM1", new BigDecimal(base));
    v.put("IVAPOR1", new BigDecimal("21"));
    // The tax keeps scale 2: base 3500 gives 735.00 and base 0 gives 0.00.
    v.put("IVAIMP1", new BigDecimal(base).multiply(new BigDecimal("0.21")));
    for (String c : new String[] {"PRONPAGO", "GASTOSF", "BASERET", "PORRET", "IMPRET"}) v.put(c, BigDecimal.ZERO);
    v.put("BASEEX", new BigDecimal(exempt));
    XArray line = new XArray();
    // The single counterpart line posts to the sales or purchases account for base plus exempt, so
    // E/1 posts 0 + 500.
    line.add(table.equals("IVAREP") ? "7000000000" : "6000000000");
    line.add(null);
    line.add(new BigDecimal(base).add(new BigDecimal(exempt)));
    XArray lines = new XArray();
    lines.add(line);
    XArray params = new XArray();
    // The two flags match the ones the register sends, which produce the entry and the collection
    // or payment described above.
    params.add(Boolean.TRUE);
    params.add(Boolean.TRUE);
    params.add(lines);
    exec(cn, "CALL FRM_IVA ('INSERT',?,?,?)", table, v, params);
  }
}
