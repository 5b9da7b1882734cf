/*
 * Drives the VAT series, VAT rate, withholding type and issued-invoice format forms of one demo
 * company opened once for the class. Each test types column values into the form's current record,
 * presses the toolbar's save button, then checks the dialog text raised and reads the stored rows
 * back with SQL. Rows come back as bracketed, space-separated values, and no match gives an empty
 * string. Tests share the company, so rows saved by one test stay visible to the others.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import apl.cont.call.DemoCompany;

/**
 * The VAT series, issued-invoice formats, VAT rates and withholding
 * types opened as their menu entries do; a typed row is saved, an unknown code is refused.
 */
class VatTablesFormTest {
  /**
   * Shared by every test and helper; opened once before all tests and closed after them.
   */
  static FormTestApp app;

  @BeforeAll
  static void openCompany() throws Exception { app = FormTestApp.open(); }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  /** Opens the form, types the columns in pairs (name, value), saves. */
  static Row typeAndSave(String form, Object... values) throws Exception {
    Row r = app.openForm(form).getCurrentTable().getRecord();
    // Even positions must hold column names (cast to String), each followed by its value; an odd
    // count makes values[i + 1] throw ArrayIndexOutOfBoundsException after the earlier pairs have
    // been typed.
    for (int i = 0; i < values.length; i += 2) PaymentMethodFormTest.type(r, (String) values[i], values[i + 1]);
    PaymentMethodFormTest.click(app.getToolBar().save);
    return r;
  }

  /**
   * Returns matching rows as text, for example "[E Entregas UE 7000000000]", or "" when nothing
   * matches.
   */
  static String query(FormTestApp app, String sql) throws Exception {
    return DemoCompany.rows(app.getConnection(), sql);
  }

  @Test
  void seriesOfBothRegistersAreSavedWithAKnownCounterpart() throws Exception {
    // The result is discarded; only the dialog text fetched after the save is checked.
    FormTestApp.dialogs();
    typeAndSave("IVASREP", "CODIGO", "E", "NOMBRE", "Entregas UE", "CONTRAP", "7009999999");
    assertTrue(FormTestApp.dialogs().contains("No se ha encontrado: Contrapartida"));
    assertEquals("", query(app, "SELECT CODIGO FROM IVASREP WHERE CODIGO='E'"));
    // Only the counterpart is typed; the combined result below shows the code and name kept from
    // the refused attempt are stored with it.
    typeAndSave("IVASREP", "CONTRAP", "7000000000");
    typeAndSave("IVASSOP", "CODIGO", "I", "NOMBRE", "Adquisiciones UE", "CONTRAP", "6000000000");
    assertEquals("[E Entregas UE 7000000000][I Adquisiciones UE 6000000000]", query(app, "SELECT CODIGO,NOMBRE,CONTRAP FROM IVASREP "
        + "WHERE CODIGO='E'") + query(app, "SELECT CODIGO,NOMBRE,CONTRAP FROM IVASSOP WHERE CODIGO='I'"));
  }

  @Test
  void vatRateRefusesAnUnknownAccount() throws Exception {
    FormTestApp.dialogs();
    typeAndSave("IVATIPOS", "CODIGO", 4, "PORCENT", new BigDecimal("5"), "REQUIV", new BigDecimal("0.6"),
        "CIVAR", "4779999999");
    assertTrue(FormTestApp.dialogs().contains("No se ha encontrado: Cuenta de IVA repercutido"));
    assertEquals("", query(app, "SELECT CODIGO FROM IVATIPOS WHERE CODIGO=4"));
  }

  @Test
  void vatRateChangeAndNewTypeAreSavedOnceConfirmed() throws Exception {
    FormTestApp.dialogs();
    // Code 2 gets a new rate and code 5 is created with all four accounts; the confirmation is
    // looked for only after both saves.
    typeAndSave("IVATIPOS", "CODIGO", 2, "PORCENT", new BigDecimal("11"));
    typeAndSave("IVATIPOS", "CODIGO", 5, "PORCENT", new BigDecimal("7"), "REQUIV", new BigDecimal("1"),
        "CIVAR", "4770000000", "CIVAS", "4720000000", "CRECR", "4770000000", "CRECS", "4720000000");
    assertTrue(FormTestApp.dialogs().contains("Se dispone a realizar modificaciones"));
    assertEquals("[2 11.00][5 7.00]", query(app, "SELECT CODIGO,PORCENT FROM IVATIPOS WHERE CODIGO=2")
        + query(app, "SELECT CODIGO,PORCENT FROM IVATIPOS WHERE CODIGO=5"));
  }

  @Test
  void typeOfASeriesInUseIsChangedOnceAskedBeforeItsSave() throws Exception {
    // Asked inside the save task, the question cannot be answered until the wait window
    // opens over it, and shows the whole time.
    Row r = ((VatBookPanel) app.openForm("IVAREP")).repPage.getRecord();
    // A register entry using series V is saved first, so the series is in use when its operation
    // type is changed below.
    PaymentMethodFormTest.type(r, "SERIE", "V");
    PaymentMethodFormTest.type(r, "NUMERO", 7);
    // With YEAR 2024 this is 20240115, 15 January of the test year in yyyymmdd form.
    PaymentMethodFormTest.type(r, "FECHAREG", new lib.util.XDate(FormTestApp.YEAR * 10000 + 115));
    FormTestApp.onEdt(() -> ((CodeTextField) r.holderOf("FECHAREG")).runValidators(true));
    PaymentMethodFormTest.type(r, "CONCOD", 1);
    PaymentMethodFormTest.type(r, "IVABIM1", new BigDecimal("250"));
    PaymentMethodFormTest.click(app.getToolBar().save);
    FormTestApp.dialogs();
    typeAndSave("IVASREP", "CODIGO", "V", "TIPOPER", "X");
    String asked = FormTestApp.dialogs();
    // Counts by splitting: one question gives two pieces, so the count is 1.
    assertEquals(1, asked.split("Existen registros de IVA con la serie V").length - 1, asked);
    assertEquals("[X]", query(app, "SELECT TIPOPER FROM IVASREP WHERE CODIGO='V'"));
  }

  @Test
  void withholdingTypeIsSaved() throws Exception {
    typeAndSave("TIPOSRET", "CODIGO", 4, "NOMBRE", "Alquileres", "PORCENT", new BigDecimal("19"), "CUENTA", "4751000000");
    assertEquals("[4 Alquileres 19.00 4751000000]", query(app, "SELECT CODIGO,NOMBRE,PORCENT,CUENTA FROM TIPOSRET WHERE CODIGO=4"));
  }

  @Test
  void invoiceFormatRefusesAnUnknownLetterhead() throws Exception {
    FormTestApp.dialogs();
    Row r = typeAndSave("FORIVAREP", "CODIGO", 2, "NOMBRE", "Simplificada", "MEMBRETE", 9);
    assertTrue(FormTestApp.dialogs().contains("No se ha encontrado: Membrete"));
    // Clearing the letterhead lets the second save store the code and name.
    FormTestApp.onEdt(() -> r.setValueByName("MEMBRETE", null));
    PaymentMethodFormTest.click(app.getToolBar().save);
    assertEquals("[2 Simplificada]", query(app, "SELECT CODIGO,NOMBRE FROM FORIVAREP WHERE CODIGO=2"));
  }
}
