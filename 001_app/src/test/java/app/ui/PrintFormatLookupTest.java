/*
 * Checks that FormHelper.loadRecord fills a Row from a key on the demo company's shared
 * connection. Each test changes data, asserts the values read back, and calls rollback so later
 * tests see the demo rows again.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import apl.cont.call.DemoCompany;

/**
 * The lookups the print-format windows and the cheque print form run on the demo
 * company: the invoice format's footers and observations (FORIVAREP PIE1, PIE2, OBSERV), and
 * a cheque found by its number alone or by series and number, as CheckPrintForm fills type, bank
 * and series.
 */
class PrintFormatLookupTest {
  static Connection company;

  @BeforeAll
  static void open() throws Exception {
    DemoCompany.open();
    company = DemoCompany.company;
  }

  @AfterAll
  static void close() throws Exception {
    DemoCompany.close();
  }

  @Test
  void invoiceFormatHasFootersAndObservations() throws Exception {
    PreparedStatement st = company.prepareStatement("UPDATE FORIVAREP SET PIE1=?,OBSERV=? WHERE CODIGO=?");
    st.setObject(1, "Registro Mercantil");
    st.setObject(2, "Pago a 30 dias");
    st.setObject(3, Integer.valueOf(1));
    // Exactly one row must match, which shows the demo company has format 1.
    assertEquals(1, st.executeUpdate());
    Row row = new Row();
    for (String c : new String[] {"CODIGO", "NOMBRE", "PIE1", "PIE2", "OBSERV"}) row.addColumn(c);
    row.setValueByName("CODIGO", Integer.valueOf(1));
    // Only CODIGO is set; a true result means the record was found and the other listed columns
    // were filled from it.
    assertTrue(FormHelper.loadRecord(company, "FORIVAREP", "CODIGO", row));
    assertEquals("Registro Mercantil", row.getValueByName("PIE1"));
    assertEquals("Pago a 30 dias", row.getValueByName("OBSERV"));
    // Rollback discards the update only if the connection does not auto-commit.
    company.rollback();
  }

  @Test
  void chequeFoundByNumberFillsTypeBankAndSeries() throws Exception {
    PreparedStatement st = company.prepareStatement(
        "INSERT INTO TALONARIO (TIPO,BANCO,SERIE,NUMERO,IMPORTE) VALUES (?,?,?,?,?)");
    st.setObject(1, "P");
    st.setObject(2, Integer.valueOf(1));
    st.setObject(3, "A");
    st.setObject(4, Integer.valueOf(2001));
    st.setObject(5, new java.math.BigDecimal("987.65"));
    st.executeUpdate();
    Row row = new Row();
    for (String c : new String[] {"TIPO", "BANCO", "SERIE", "NUMERO"}) row.addColumn(c);
    row.setValueByName("NUMERO", Integer.valueOf(2001));
    // The key is NUMERO alone, so TIPO, BANCO and SERIE all come from the inserted row.
    assertTrue(FormHelper.loadRecord(company, "TALONARIO", "NUMERO", row));
    assertEquals("P", row.getValueByName("TIPO"));
    assertEquals("A", row.getValueByName("SERIE"));
    // BANCO is cleared so the second lookup has to fill it back itself.
    row.setValueByName("BANCO", null);
    // The key is a comma-separated column list; SERIE still holds A from the first lookup.
    assertTrue(FormHelper.loadRecord(company, "TALONARIO", "SERIE,NUMERO", row));
    assertEquals(Integer.valueOf(1), row.getValueByName("BANCO"));
    company.rollback();
  }
}
