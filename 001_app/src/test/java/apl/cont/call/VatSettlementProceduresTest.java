/*
 * Tests models 303 and 390 and the withholdings report for the first quarter. Setup commits one
 * received cash-criterion invoice (RECC TRUE), a payment dated in February and the PAGOSIVA row
 * that links them. The investment-delivery test adds a series and an issued invoice, reads model
 * 390 and rolls both back, so the other tests see only the committed fixture. update() and call()
 * bind their arguments by position on the shared company connection.
 */
package apl.cont.call;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
 * Models 303 and 390 and the withholdings report on the demo company, with one
 * received cash-criterion invoice of series C (100 at 21%, 15% withheld) paid in February.
 */
class VatSettlementProceduresTest {
  static final int YEAR = DemoCompany.YEAR;
  static final XDate START = new XDate(YEAR * 10000 + 101), END = new XDate(YEAR * 10000 + 331);
  static Connection company;
  /**
   * These fifteen columns take the trailing zeros that ",0".repeat(n) supplies after any explicit
   * values.
   */
  static final String ZERO_COLUMNS = ",RECBIM1,RECPOR1,RECIMP1,IVABIM2,IVAPOR2,IVAIMP2,RECBIM2,RECPOR2,RECIMP2,IVABIM3,IVAPOR3,"
      + "IVAIMP3,RECBIM3,RECPOR3,RECIMP3";

  @BeforeAll
  static void createDemoCompany() throws Exception {
    DemoCompany.open();
    company = DemoCompany.company;
    // Base 100 at 21% gives 21 of tax, and 15% withheld on 100 gives 15. The invoice is dated 15
    // January.
    update("INSERT INTO IVASOP (ANYO,SERIE,NUMERO,FECHAREG,FECHADOC,CONTIP,CONCOD,DOCUMENTO,CAMBIO,FORMAPAGO,PRONPAGO,"
        + "GASTOSF,BASEEX,BASERET,PORRET,IMPRET,IVABIM1,IVAPOR1,IVAIMP1,RECC" + ZERO_COLUMNS + ") VALUES (?,'C',1,?,?,'P',1,"
        + "'R-1',1,1,0,0,0,100,15,15,100,21,21,TRUE" + ",0".repeat(15) + ")", YEAR, new XDate(YEAR * 10000 + 115), new XDate(YEAR * 10000 + 115));
    // The payment of 106 is 100 + 21 − 15, which is the full amount owed once the withholding is
    // taken off.
    update("INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,FECHAVEN,FECHAPAG,IMPORTE,SITUACION) VALUES (1,'P',1,?,?,106,'1')",
        new XDate(YEAR * 10000 + 215), new XDate(YEAR * 10000 + 215));
    // Payment 1 is linked to invoice C/1 of the year.
    update("INSERT INTO PAGOSIVA (PAGO,ANYO,SERIE,NUMERO) VALUES (1,?,'C',1)", YEAR);
    company.commit();
  }

  @AfterAll
  static void cleanUp() throws Exception {
    DemoCompany.close();
    company = null;
  }

  @Test
  void model303DeductsThePaidCashCriterionInvoice() throws Exception {
    // The payment is joined to its invoice through PAGOSIVA by PAGO alone; its 106 settle the whole
    // invoice, so all of its base and tax are deductible in the period of the payment.
    List rows = rows(call("CALL INF_IVA_303 (?,?)", START, END));
    assertTrue(rows.contains("BASE=100.00 PORCENT=21.00 IMPORTE=21.00"), rows.toString());
    // With no output VAT in the period, the deductible 21.00 gives a result of −21.00.
    assertTrue(rows.contains("TOTAL=Total  RESULTADO  DE  LA  LIQUIDACI\u00d3N: IMPORTE=-21.00"), rows.toString());
  }

  @Test
  void model390DeductsThePaidCashCriterionInvoice() throws Exception {
    List rows = rows(call("CALL INF_IVA_390 (?,?)", START, END));
    assertTrue(rows.contains("TOTAL=Total  IVA  DEDUCIBLE: BASE=100.00 IMPORTE=21.00"), rows.toString());
  }

  @Test
  void model390CountsAnInvestmentDeliveryWithSurchargeOnce() throws Exception {
    update("INSERT INTO IVASREP (CODIGO,NOMBRE,CONTRAP,TIPOFAC,TIPOREG,TIPOPER,ISP,REBU,EXENTO) VALUES ('B','Bienes',"
        + "'7000000000','N','B','N',FALSE,FALSE,FALSE)");
    // RECBIM1, RECPOR1 and RECIMP1 take 100, 5.2 and 5.2 here, the first three of ZERO_COLUMNS, so
    // only twelve zeros follow. The base of 100 must still be counted only once.
    update("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FECHAREG,FECHADOC,CONTIP,CONCOD,DOCUMENTO,CAMBIO,FORMAPAGO,PRONPAGO,GASTOSF,"
        + "BASEEX,BASERET,PORRET,IMPRET,IVABIM1,IVAPOR1,IVAIMP1" + ZERO_COLUMNS + ") VALUES (?,'B',1,?,?,'C',1,'F-1',1,1,0,0,0,0,0,0,"
        + "100,21,21,100,5.2,5.2" + ",0".repeat(12) + ")", YEAR, new XDate(YEAR * 10000 + 120), new XDate(YEAR * 10000 + 120));
    List rows = rows(call("CALL INF_IVA_390 (?,?)", START, END));
    // The rollback comes before the assertion, so series B and its invoice are discarded even when
    // the check fails.
    company.rollback();
    assertTrue(rows.contains("TIPO=Entregas de bienes de inversi\u00f3n BASE=100.00"), rows.toString());
  }

  @Test
  void withholdingsListTheSupplierAndItsInvoice() throws Exception {
    XArray args = new XArray();
    // The seven-argument call does the work for IVASOP over the quarter.
    for (Object o : new Object[] {"IVASOP", Boolean.TRUE, START, END, null, null, null}) args.add(o);
    PreparedStatement ps = company.prepareStatement("CALL INF_RETENCIONES (?)");
    ps.setObject(1, args);
    ResultSet rs = ps.executeQuery();
    // The worker run answers with progress messages only.
    assertEquals(2, rs.getMetaData().getColumnCount());
    while (rs.next()) assertEquals(Boolean.FALSE, rs.getObject("ERROR"));
    ps.close();
    XArray args2 = new XArray();
    args2.add("IVASOP");
    args2.add(Boolean.TRUE);
    // The two-argument call reads the result: a TIPORET heading, the supplier's totals, then the
    // invoice with 15.00 withheld on a base of 100.00, its dates written as day-month-year.
    assertEquals("[TIPORET=0, CONTIP=P CONCOD=1 NOMBREF=Proveedor Uno BASE=100.00 PORCENT=15.00 IMPORTE=15.00, BASE=100.00"
        + " PORCENT=15.00 IMPORTE=15.00 ANYO=" + YEAR + " SERIE=C NUMERO=1 FECHAREG=15-01-" + YEAR + " DOCUMENTO=R-1 FECHADOC=15-01-"
        + YEAR + "]", rows(call("CALL INF_RETENCIONES (?)", args2)).toString());
  }

  private static List rows(ResultSet rs) throws SQLException {
    List rows = new ArrayList();
    int n = rs.getMetaData().getColumnCount();
    while (rs.next()) {
      StringBuilder b = new StringBuilder();
      // Null columns are left out, so each row reads as NAME=value pairs that contains can match
      // exactly.
      for (int i = 1; i <= n; i++) if (rs.getObject(i) != null) b.append(rs.getMetaData().getColumnName(i)).append('=').append(rs.getObject(i)).append(' ');
      rows.add(b.toString().trim());
    }
    return rows;
  }

  private static void update(String sql, Object... args) throws SQLException {
    PreparedStatement ps = company.prepareStatement(sql);
    for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
    ps.executeUpdate();
    ps.close();
  }


  private static ResultSet call(String sql, Object... args) throws SQLException {
    // The statement stays open, because the caller still reads the result set it returns.
    PreparedStatement ps = company.prepareStatement(sql);
    for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
    return ps.executeQuery();
  }
}
