package apl.cont.call;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lib.util.XDate;

/**
 * Asset cards with schedules (Contable > Amortizaciones > Fichas, report AmortizFichas): the
 * rows INF_AMORTIZ_FICHAS gives the report for one card.
 */
class AssetCardsReportTest {
  @BeforeAll
  static void openCompany() throws Exception { DemoCompany.open(); }

  @AfterAll
  static void closeCompany() throws Exception { DemoCompany.close(); }

  @Test
  void aCardPrintsWithItsScheduleFromItsStartDate() throws Exception {
    XDate acquired = new XDate(DemoCompany.YEAR * 10000 + 201), start = new XDate(DemoCompany.YEAR * 10000 + 301);
    // The card's asset accounts exist first, as the card form imports them before the insert.
    for (String account : new String[] {"2110000003", "2811000003"})
      DemoCompany.exec(DemoCompany.company, "CALL CUENTASMOV_IMPORTAR (?,?)", account, "Carretilla Elevadora");
    DemoCompany.exec(DemoCompany.company, "CALL AMORTIZ_INSERT (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
        2, 3, "Carretilla Elevadora", Boolean.TRUE, acquired, "2110000003", "2811000003", "6810000000",
        BigDecimal.ZERO, null, start, 1, new BigDecimal("8000"), BigDecimal.ZERO, new BigDecimal("10"), null, null);
    DemoCompany.company.commit();
    ResultSet rs = DemoCompany.call(DemoCompany.company, "CALL INF_AMORTIZ_FICHAS (?,?,?,?,?)", 2, 3, null, null, null);
    // The card, then its depreciation data from the start date, then the schedule by year end.
    assertTrue(rs.next());
    assertEquals("Carretilla Elevadora", rs.getString("NOMBRE").trim());
    assertTrue(rs.next());
    assertEquals(start, XDate.get(rs.getObject("FECHAINI")));
    assertEquals(0, new BigDecimal("8000").compareTo(rs.getBigDecimal("COSTEINI")));
    assertTrue(rs.next());
    assertEquals(new XDate(DemoCompany.YEAR * 10000 + 1231), XDate.get(rs.getObject("FECHA")));
    // 10 % of 8000 for the ten months from March: about 670.
    BigDecimal first = rs.getBigDecimal("IMPORTE");
    assertTrue(first.compareTo(new BigDecimal("660")) > 0 && first.compareTo(new BigDecimal("680")) < 0, String.valueOf(first));
  }
}
