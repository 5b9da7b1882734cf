package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import apl.cont.call.DemoCompany;
import lib.util.XDate;

/**
 * The output-VAT register window (IVAREP) opened as its menu entry does: a typed issued
 * invoice is saved through FRM_IVA with its entry and its collection.
 */
class VatBookPanelTest {
  static FormTestApp app;

  @BeforeAll
  static void openCompany() throws Exception { app = FormTestApp.open(); }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  @Test
  void typedInvoiceIsSavedWithItsEntryAndCollection() throws Exception {
    VatBookPanel w = (VatBookPanel) app.openForm("IVAREP");
    Row r = w.repPage.getRecord();
    PaymentMethodFormTest.type(r, "SERIE", "V");
    PaymentMethodFormTest.type(r, "NUMERO", 1);
    PaymentMethodFormTest.type(r, "FECHAREG", new XDate(FormTestApp.YEAR * 10000 + 115));
    // Leaving the date copies it to the document date (RefreshCollectTask).
    FormTestApp.onEdt(() -> ((CodeTextField) r.holderOf("FECHAREG")).runValidators(true));
    PaymentMethodFormTest.type(r, "CONCOD", 1);
    PaymentMethodFormTest.type(r, "IVABIM1", new BigDecimal("250"));
    PaymentMethodFormTest.click(app.getToolBar().save);
    // FRM_IVA inserts by key (no line order), posts entry 1 and leaves the 302.50 to collect.
    assertEquals("[" + FormTestApp.YEAR + " V 1 1]", query("SELECT ANYO,SERIE,NUMERO,ASIENTO FROM IVAREP"));
    assertEquals("[4300000000 302.50][7000000000 250.00][4770000000 52.50]",
        query("SELECT CUENTA,VALOR FROM APUNTES WHERE ASIENTO=1"));
    assertEquals("[1 1 302.50]", query("SELECT CODIGO,CLIENTE,IMPORTE FROM COBROS"));
    // "Primero" on Serie loads the saved invoice as unchanged (no save prompt, printable).
    PaymentMethodFormTest.click(app.getToolBar().clear);
    PaymentMethodFormTest.focus(r, "SERIE");
    PaymentMethodFormTest.click(app.getToolBar().first);
    assertEquals(1, ((Number) r.getValueByName("NUMERO")).intValue());
    assertFalse(w.getCurrentTable().isChanged());
  }

  @Test
  void exemptInvoiceIsSavedWithItsExemptBase() throws Exception {
    // An exempt series empties the VAT rows (VatToggleListener); the totals recalculated then
    // and on the save count them as zero. The rows are stored with their defaults.
    Row s = app.openForm("IVASREP").getCurrentTable().getRecord();
    PaymentMethodFormTest.type(s, "CODIGO", "I");
    PaymentMethodFormTest.type(s, "NOMBRE", "Intracomunitaria");
    PaymentMethodFormTest.type(s, "CONTRAP", "7000000000");
    PaymentMethodFormTest.type(s, "EXENTO", Boolean.TRUE);
    PaymentMethodFormTest.type(s, "TIPOPER", "I");
    PaymentMethodFormTest.click(app.getToolBar().save);
    Row r = ((VatBookPanel) app.openForm("IVAREP")).repPage.getRecord();
    PaymentMethodFormTest.click(app.getToolBar().clear);
    PaymentMethodFormTest.type(r, "SERIE", "I");
    PaymentMethodFormTest.type(r, "NUMERO", 1);
    PaymentMethodFormTest.type(r, "FECHAREG", new XDate(FormTestApp.YEAR * 10000 + 210));
    PaymentMethodFormTest.type(r, "CONCOD", 1);
    PaymentMethodFormTest.type(r, "BASEEX", new BigDecimal("2000"));
    PaymentMethodFormTest.click(app.getToolBar().save);
    assertEquals("[I 1 2000.00 0.00]", query("SELECT SERIE,NUMERO,BASEEX,IVABIM1 FROM IVAREP WHERE SERIE='I'"), FormTestApp.dialogs());
  }

  static String query(String sql) throws Exception {
    return DemoCompany.rows(app.getConnection(), sql);
  }
}
