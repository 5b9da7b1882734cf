package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The one-row parameter forms (ConfigForm), with the demo
 * company: each opens on its stored row, refuses a code its lookup does not find, and its save
 * commits and reconnects, which is what rebuilds the parameters the company caches (PARIVA,
 * PARCYP) in AccountingApp. Also the fixed-asset form, which sets nothing and still reads its row.
 */
class ConfigFormsTest {
  static FormTestApp app;

  @BeforeAll
  static void openCompany() throws Exception { app = FormTestApp.open(); }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  static Row open(String name) throws Exception {
    Row r = app.openForm(name).getCurrentTable().getRecord();
    Thread.sleep(300);
    FormTestApp.onEdt(() -> { });
    return r;
  }

  static Object stored(String sql) throws Exception {
    ResultSet rs = app.getConnection().createStatement().executeQuery(sql);
    rs.next();
    return rs.getObject(1);
  }

  static void save() throws Exception {
    FormTestApp.dialogs();
    PaymentMethodFormTest.click(app.getToolBar().save);
  }

  /** A code the lookup does not know is refused with its label; a known one is stored. */
  static void refusedThenSaved(String name, String col, Object bad, String message, String col2, Object good,
      String table) throws Exception {
    Row r = open(name);
    PaymentMethodFormTest.type(r, col, bad);
    save();
    assertTrue(FormTestApp.dialogs().contains(message));
    PaymentMethodFormTest.click(app.getToolBar().undo);
    PaymentMethodFormTest.type(r, col2, good);
    save();
    assertEquals(good.toString(), stored("SELECT " + col2 + " FROM " + table).toString());
  }

  @Test
  void outputVatSaveReconnectsAndReopensOnTheSavedRow() throws Exception {
    Row r = open("ConfigIvaRep");
    assertEquals(4, ((Number) r.getValueByName("CONPOSR")).intValue());
    PaymentMethodFormTest.type(r, "CONPOSR", 997);
    save();
    assertTrue(FormTestApp.dialogs().contains("No se ha encontrado: Concepto Facturas"));
    PaymentMethodFormTest.type(r, "CONPOSR", 6);
    PaymentMethodFormTest.type(r, "PORRET", new BigDecimal("15.00"));
    Connection before = app.getConnection();
    save();
    assertNotSame(before, app.getConnection());
    assertEquals(0, new BigDecimal("15").compareTo((BigDecimal) stored("SELECT PORRET FROM PARIVA")));
    r = open("ConfigIvaRep");
    assertEquals(6, ((Number) r.getValueByName("CONPOSR")).intValue());
  }

  @Test
  void inputVatNeedsItsProrata() throws Exception {
    refusedThenSaved("ConfigIvaSop", "PRORRATA", null, "Es necesario introducir: Prorrata IVA Deducible",
        "PRORRATA", new BigDecimal("75.00"), "PARIVA");
  }

  @Test
  void remittanceChecksItsAccounts() throws Exception {
    refusedThenSaved("ConfigRemesas", "RCUEFIMP", "4399", "No se ha encontrado: Cuenta Efectos Impagados",
        "RCONEFE", 29, "PARCYP");
  }

  @Test
  void paymentsCheckTheirJournal() throws Exception {
    refusedThenSaved("ConfigPagos", "PDIARIO", 77, "No se ha encontrado: Diario", "PCONCAJ", 27, "PARCYP");
  }

  @Test
  void chequesCheckTheirConcepts() throws Exception {
    refusedThenSaved("ConfigTalonario", "PCONPAG", 999, "No se ha encontrado: Concepto Pagaré",
        "PCONCHE", 29, "PARCYP");
  }

  @Test
  void firstCertificateIsStored() throws Exception {
    // PARKEYSTORE starts empty; the imported keystore is its first row.
    java.io.File pfx = java.io.File.createTempFile("empresa", ".pfx");
    pfx.deleteOnExit();
    java.nio.file.Files.write(pfx.toPath(), CertificatePasswordDialogTest.keystore("secreto"));
    open("PARKEYSTORE");
    DocumentFormTest.choose(pfx);
    PaymentMethodFormTest.click(app.getToolBar().menu);
    save();
    assertEquals(pfx.getName(), stored("SELECT NOMBRE FROM PARKEYSTORE").toString().trim(), FormTestApp.dialogs());
  }

  @Test
  void everyParameterFormOpensOnItsStoredRow() throws Exception {
    Row r = open("ConfigAmortiz");
    assertEquals(24, ((Number) r.getValueByName("CONCEPTO")).intValue());
  }
}
