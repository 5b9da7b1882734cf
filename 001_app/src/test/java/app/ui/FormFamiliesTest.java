package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The form families besides the single-record form: a one-row parameter form
 * (ConfigForm), a report option dialog with its type grid, and a header form whose lines take
 * over the view.
 */
// Each window is opened once, so the order keeps each test on the window it opens.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FormFamiliesTest {
  static FormTestApp app;

  @BeforeAll
  static void openCompany() throws Exception { app = FormTestApp.open(); }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  /** Opens a form and lets its activation (which rebinds the shared toolbar) finish. */
  static FormWindow open(String name) throws Exception {
    FormWindow w = app.openForm(name);
    Thread.sleep(500);
    FormTestApp.onEdt(() -> { });
    return w;
  }

  static Object concept() throws Exception {
    java.sql.ResultSet rs = app.getConnection().createStatement().executeQuery("SELECT CCONCAJ FROM PARCYP");
    rs.next();
    return rs.getObject(1);
  }

  @Test
  @Order(2)
  void parameterFormChecksItsCodeNameLookupOnSave() throws Exception {
    FormWindow w = open("ConfigCobros");
    Row r = w.getCurrentTable().getRecord();
    MaintenanceToolBar tb = app.getToolBar();
    // A code with no row in CONCONT is refused when saving, even though its field was left.
    PaymentMethodFormTest.type(r, "CCONCAJ", 998);
    PaymentMethodFormTest.type(r, "CCONBAN", 9);
    FormTestApp.dialogs();
    PaymentMethodFormTest.click(tb.save);
    assertTrue(FormTestApp.dialogs().contains("No se ha encontrado: Concepto Caja"));
    assertEquals(8, ((Number) concept()).intValue());
    PaymentMethodFormTest.type(r, "CCONCAJ", 9);
    PaymentMethodFormTest.click(tb.save);
    assertEquals(9, ((Number) concept()).intValue());
  }

  @Test
  @Order(1)
  void navigationLoadsOwnRowsAndStepsForeignCodes() throws Exception {
    FormWindow w = open("FORMASPAGO");
    DataForm f = w.getCurrentTable();
    Row r = f.getRecord();
    MaintenanceToolBar tb = app.getToolBar();
    PaymentMethodFormTest.type(r, "CODIGO", 5);
    PaymentMethodFormTest.type(r, "NOMBRE", "Cinco");
    PaymentMethodFormTest.click(tb.save);
    FormTestApp.dialogs();
    assertFalse(w.getTitle().contains("++"));
    // Moving over the form's own table loads the record: nothing counts as changed.
    PaymentMethodFormTest.focus(r, "CODIGO");
    PaymentMethodFormTest.click(tb.first);
    assertEquals("Contado", r.getValueByName("NOMBRE"));
    assertFalse(f.isChanged());
    assertFalse(f.isNewRecord());

    // Moving over another table's codes only takes the next code and its name.
    Row c = open("ConfigCobros").getCurrentTable().getRecord();
    PaymentMethodFormTest.focus(c, "CCONBAN");
    PaymentMethodFormTest.click(tb.next);
    assertEquals(10, ((Number) c.getValueByName("CCONBAN")).intValue());
  }

  @Test
  @Order(3)
  void reportTypeGridTakesItsRowCount() throws Exception {
    // As the report option dialogs build it (PendingCollectionsListing, CollectionsReport...): the
    // rows the grid built before the table was named get its search too.
    TypeFilterPanel[] p = new TypeFilterPanel[1];
    FormTestApp.onEdt(() -> { p[0] = new TypeFilterPanel(app); p[0].removeRow(11); p[0].setValue("FORMASPAGO"); });
    assertNull(p[0].getItems());
    assertTrue(p[0].getSelection());
  }

  @Test
  @Order(4)
  void untouchedEntryWindowHasNoChanges() throws Exception {
    EntryFrame w = (EntryFrame) open("ASIENTOS");
    // Whichever table is current (the header may hand the view to its lines), neither counts its
    // defaults as a change, so leaving asks nothing.
    FormTestApp.dialogs();
    assertFalse(w.linesPanel.isChanged());
    assertFalse(w.headerPanel.isChanged());
    FormTestApp.onEdt(w::canClose);
    assertEquals("", FormTestApp.dialogs());
  }

  @Test
  @Order(5)
  void detailOfANavigatedRecordHasNoChanges() throws Exception {
    FormWindow w = open("MONEDAS");
    // "Primero" loads the first currency and hands the view to its rates; the rates' link to the
    // currency follows it without counting as a change, so leaving asks nothing.
    PaymentMethodFormTest.focus(w.getCurrentTable().getRecord(), "CODIGO");
    PaymentMethodFormTest.click(app.getToolBar().first);
    assertTrue(w.getCurrentTable() instanceof CambiosPanel);
    FormTestApp.dialogs();
    assertFalse(w.getCurrentTable().isChanged());
    FormTestApp.onEdt(w::canClose);
    assertEquals("", FormTestApp.dialogs());
  }

  @Test
  @Order(6)
  void untouchedFormWithDetailTableHasNoChanges() throws Exception {
    // The customer's CLIENTES row is a detail table of the account form: its defaults count as
    // unchanged like the form's own.
    FormWindow w = open("CLIENTES");
    FormTestApp.dialogs();
    assertFalse(w.getCurrentTable().isChanged());
    FormTestApp.onEdt(w::canClose);
    assertEquals("", FormTestApp.dialogs());
  }
}
