/*
 * Tests the VAT listings, register books, pro-rata report and model 340 on the demo company for
 * the first quarter, START to END. The three invoices are inserted straight into IVAREP and IVASOP
 * with plain SQL, so no entries, collections or payments exist for them. rows() turns the three
 * kinds of row INF_IVA returns into short strings for a single equality check. The tests only
 * read, apart from the setup commit.
 */
package apl.cont.call;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static apl.cont.call.DemoCompany.call;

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

import lib.util.XDate;

/**
 * The VAT listings, register books and pro-rata report on the demo company,
 * with two issued invoices of series V (100 at 21%, 200 at 10%) and one received invoice of series
 * C (50 at 21%).
 */
class VatReportsProceduresTest {
  static final int YEAR = DemoCompany.YEAR;
  /**
   * START is 1 January and END is 31 March of the demo year.
   */
  static final XDate START = new XDate(YEAR * 10000 + 101), END = new XDate(YEAR * 10000 + 331);
  static Connection cont;
  static Connection company;

  @BeforeAll
  static void createDemoCompany() throws Exception {
    DemoCompany.open();
    cont = DemoCompany.cont;
    company = DemoCompany.company;
    // V/1 on 10 February is 100 at 21% = 21. V/2 on 15 March is 200 at 10% = 20. C/1 on 20
    // February is 50 at 21% = 10.50.
    invoice("IVAREP", "V", 1, 210, "C", "100", "21", "21");
    invoice("IVAREP", "V", 2, 315, "C", "200", "10", "20");
    invoice("IVASOP", "C", 1, 220, "P", "50", "21", "10.50");
    company.commit();
  }

  @AfterAll
  static void cleanUp() throws Exception {
    DemoCompany.close();
    company = cont = null;
  }

  @Test
  void outputListingShowsBothInvoicesAndTotalsPerRate() throws Exception {
    // The DUA and ticket columns INF_IVA reads for IVAREP must exist in the issued-invoice table.
    List rows = rows(call(company, "CALL INF_IVA (?,?,?,?,?,?,?,?)", "IVAREP", START, END, null, null, null, Boolean.FALSE, null));
    // Each invoice row shows base, tax and total: 100 + 21 = 121 and 200 + 20 = 220. Per-rate
    // totals follow, the 10% rate first.
    assertEquals("[V : Ventas, 1 F-1 100.00 21.00 121.00, 2 F-2 200.00 20.00 220.00, T 200.00 10.00 20.00, T 100.00 21.00 21.00]", rows.toString());
  }

  @Test
  void listingRefusesDatesOfTwoYears() {
    // END moved to 31 March of the next year puts the range across two years, which the procedure
    // refuses.
    SQLException e = assertThrows(SQLException.class, () -> call(company, "CALL INF_IVA (?,?,?,?,?,?,?,?)", "IVASOP", START,
        new XDate((YEAR + 1) * 10000 + 331), null, null, null, Boolean.FALSE, null).next());
    assertTrue(e.getMessage().contains("Las dos fechas deben pertenecer al mismo a\u00f1o."), e.getMessage());
  }

  @Test
  void registerBookJoinsSuppliersAndCreditors() throws Exception {
    // The book looks the contact up in PROVEEDORES and ACREEDORES by TIPO,CODIGO.
    ResultSet rs = call(company, "CALL INF_IVA_REGISTRO (?,?,?,?)", START, END, "IVASOP", Boolean.TRUE);
    assertTrue(rs.next());
    // The code comes back as C.1; TOTAL 60.50 is 50 plus 10.50.
    assertEquals("C.1", rs.getString("CODIGO").trim());
    assertEquals("Proveedor Uno", rs.getString("NOMBRE").trim());
    assertEquals(0, new BigDecimal("60.50").compareTo(rs.getBigDecimal("TOTAL")));
    // The invoice's document number goes to the Documento column the book prints, on the next row.
    assertTrue(rs.next());
    // The value goes through String.valueOf so that a null DOCUMENTO fails on the comparison
    // rather than throwing.
    assertEquals("F-1", String.valueOf(rs.getString("DOCUMENTO")).trim());
  }

  @Test
  void proRataSplitsTheReceivedInvoiceIntoDeductibleParts() throws Exception {
    ResultSet rs = call(company, "CALL INF_IVASOP_PRORRATAS (?,?)", START, END);
    assertTrue(rs.next());
    // Here the whole base 50 and tax 10.50 come back as deductible.
    assertEquals(0, new BigDecimal("50").compareTo(rs.getBigDecimal("BDEDUCIBLE")));
    assertEquals(0, new BigDecimal("10.50").compareTo(rs.getBigDecimal("IDEDUCIBLE")));
  }

  @Test
  void model340WritesAContactWithoutDocumentTypeAsTypeZero() throws Exception {
    // The demo customer has no TIPONIF; the detail line carries 0 in the type digit (position 78).
    ResultSet rs = call(company, "CALL INF_IVA_340 (?,?,?,?,?,?,?,?,?,?,?)", "Empresa", "B12345678", Integer.valueOf(YEAR), "1T",
        null, "T", null, Integer.valueOf(1), null, "Contacto", Integer.valueOf(600000000));
    List types = new ArrayList();
    while (rs.next()) if (rs.getString("LINEA").startsWith("2340")) types.add(rs.getString("LINEA").substring(77, 78));
    assertEquals("[0, 0, 0]", types.toString());
  }

  @Test
  void model340FoldsLowercaseAccentsOfTheContactName() throws Exception {
    ResultSet rs = call(company, "CALL INF_IVA_340 (?,?,?,?,?,?,?,?,?,?,?)", "Empresa", "B12345678", Integer.valueOf(YEAR), "1T",
        null, "T", null, Integer.valueOf(1), null, "Jos\u00e9 Pe\u00f1a", Integer.valueOf(600000000));
    String header = null;
    while (rs.next()) if (rs.getString("LINEA").startsWith("1340")) header = rs.getString("LINEA");
    // The contact name "José Peña" is written upper-cased as JOSE PENA, right after the T and the
    // phone number.
    assertTrue(header.contains("T600000000JOSE PENA "), header);
  }

  private static List rows(ResultSet rs) throws SQLException {
    List rows = new ArrayList();
    while (rs.next()) {
      // A row with SERIE is a series heading; otherwise a row with NUMERO is an invoice, and
      // anything else is a per-rate total.
      if (rs.getString("SERIE") != null) rows.add(rs.getString("SERIE").trim());
      else if (rs.getObject("NUMERO") != null)
        rows.add(rs.getInt("NUMERO") + " " + rs.getString("DOCUMENTO").trim() + " " + rs.getBigDecimal("IVABIM") + " "
            + rs.getBigDecimal("IVAIMP") + " " + rs.getBigDecimal("TOTAL"));
      else rows.add("T " + rs.getBigDecimal("BIM") + " " + rs.getBigDecimal("POR") + " " + rs.getBigDecimal("IMP"));
    }
    return rows;
  }

  private static void invoice(String table, String serie, int number, int monthDay, String contip, String base, String rate,
      String tax) throws SQLException {
    StringBuilder sql = new StringBuilder("INSERT INTO " + table + " (ANYO,SERIE,NUMERO,FECHAREG,FECHADOC,CONTIP,CONCOD,"
        + "DOCUMENTO,CAMBIO,FORMAPAGO,PRONPAGO,GASTOSF,BASEEX,BASERET,PORRET,IMPRET,IVABIM1,IVAPOR1,IVAIMP1");
    // CONCOD, CAMBIO, FORMAPAGO and the six discount, exempt and withholding columns are fixed in
    // the SQL; only ten values are bound.
    StringBuilder values = new StringBuilder(" VALUES (?,?,?,?,?,?,1,?,1,1,0,0,0,0,0,0,?,?,?");
    // Each surcharge and slot 2 and 3 column gets a literal 0, appended in the same order to both
    // lists.
    for (String c : new String[] {"RECBIM1", "RECPOR1", "RECIMP1", "IVABIM2", "IVAPOR2", "IVAIMP2", "RECBIM2", "RECPOR2",
        "RECIMP2", "IVABIM3", "IVAPOR3", "IVAIMP3", "RECBIM3", "RECPOR3", "RECIMP3"}) {
      sql.append(',').append(c);
      values.append(",0");
    }
    XDate date = new XDate(YEAR * 10000 + monthDay);
    // Both the column list and the value list are closed here.
    PreparedStatement ps = company.prepareStatement(sql + ")" + values + ")");
    Object[] args = {Integer.valueOf(YEAR), serie, Integer.valueOf(number), date, date, contip, "F-" + number,
        new BigDecimal(base), new BigDecimal(rate), new BigDecimal(tax)};
    for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
    ps.executeUpdate();
    ps.close();
  }
}
