/*
 * Checks ExchangeRates.loadExchangeRate on the demo company, whose connections DemoCompany opens
 * and closes. Setup adds currency 77 with rate 1.10 at date(101) and 1.20 at date(601), then
 * commits so the lookups see them.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import apl.cont.call.DemoCompany;
import lib.util.SimpleHolder;
import lib.util.XDate;

/**
 * Currencies and exchange rates: a currency record takes the latest rate of its currency on
 * or before the record's date, through the engine on the demo company.
 */
class ExchangeRatesTest {
  static final int YEAR = DemoCompany.YEAR;
  static Connection cont, company;

  @BeforeAll
  static void createDemoCompany() throws Exception {
    DemoCompany.open();
    cont = DemoCompany.cont;
    company = DemoCompany.company;
    exec("INSERT INTO MONEDAS (CODIGO,NOMBRE) VALUES (77,'Dolar')");
    // date(101) is YEAR*10000+101 and date(601) is YEAR*10000+601.
    exec("INSERT INTO CAMBIOS (MONEDA,FECHA,CAMBIO) VALUES (77,?,1.10)", date(101));
    exec("INSERT INTO CAMBIOS (MONEDA,FECHA,CAMBIO) VALUES (77,?,1.20)", date(601));
    company.commit();
  }

  @AfterAll
  static void cleanUp() throws Exception {
    DemoCompany.close();
    company = cont = null;
  }

  @Test
  void theRateInForceOnTheDateIsTaken() throws Exception {
    SimpleHolder rate = new SimpleHolder(), since = new SimpleHolder();
    // date(515) falls between the two rates, so 1.10 is taken and since holds date(101).
    ExchangeRates.loadExchangeRate(company, 77, date(515), rate, since);
    // compareTo ignores scale, so 1.10 matches however the engine scales it.
    assertEquals(0, new BigDecimal("1.10").compareTo((BigDecimal) rate.get()));
    assertEquals(date(101), since.get());

    ExchangeRates.loadExchangeRate(company, 77, date(601), rate, since);
    assertEquals(0, new BigDecimal("1.20").compareTo((BigDecimal) rate.get()));

    // Before the first rate, or for a currency without rates, both holders are emptied.
    ExchangeRates.loadExchangeRate(company, 77, new XDate((YEAR - 1) * 10000 + 1231), rate, since);
    assertNull(rate.get());
    assertNull(since.get());
  }

  /**
   * monthDay is added to YEAR*10000, as in date(515) giving YEAR*10000+515.
   */
  static XDate date(int monthDay) {
    return new XDate(YEAR * 10000 + monthDay);
  }

  static void exec(String sql, Object... args) throws Exception {
    PreparedStatement ps = company.prepareStatement(sql);
    for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
    ps.executeUpdate();
    ps.close();
  }

}
