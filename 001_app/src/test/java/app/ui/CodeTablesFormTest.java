package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Concepts, imputations and journal types, each opened as its menu entry does on the
 * demo company: a typed code and name saved with the toolbar, and the check each form makes.
 */
class CodeTablesFormTest {
  static FormTestApp app;

  @BeforeAll
  static void openCompany() throws Exception { app = FormTestApp.open(); }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  static Row save(String form, Object code, String name) throws Exception {
    Row r = app.openForm(form).getCurrentTable().getRecord();
    FormTestApp.onEdt(app.getToolBar().clear::doClick);
    PaymentMethodFormTest.type(r, "CODIGO", code);
    PaymentMethodFormTest.type(r, "NOMBRE", name);
    FormTestApp.onEdt(app.getToolBar().save::doClick);
    return r;
  }

  static String name(String table, Object code) throws Exception {
    java.sql.PreparedStatement ps = app.getConnection().prepareStatement("SELECT NOMBRE FROM " + table + " WHERE CODIGO=?");
    ps.setObject(1, code);
    ResultSet rs = ps.executeQuery();
    return rs.next() ? rs.getString(1).trim() : null;
  }

  @Test
  void newConceptIsSavedAndReservedOnesAreRefused() throws Exception {
    // A free typed code is kept (GET_COLAUTO gets it); reserved codes are refused.
    save("CONCONT", 150, "Cobro factura");
    assertEquals("Cobro factura", name("CONCONT", 150));
    FormTestApp.dialogs();
    save("CONCONT", 5, "Cambiado");
    assertTrue(FormTestApp.dialogs().contains("menor que 100"));
  }

  @Test
  void imputationCodesAreText() throws Exception {
    save("IMPUTACIONES", "ADM", "Administración");
    assertEquals("Administración", name("IMPUTACIONES", "ADM"));
  }

  @Test
  void journalTypeIsSavedAndTypeOneIsLocked() throws Exception {
    FormTestApp.dialogs();
    save("TDIARIOS", 5, "Ventas");
    assertEquals("Ventas", name("TDIARIOS", 5));
    save("TDIARIOS", 1, "Otro");
    assertTrue(FormTestApp.dialogs().contains("tipo de diario 1"));
  }
}
