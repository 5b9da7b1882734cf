package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Letterheads: two letterheads entered through the form as its menu entry opens it; the
 * second keeps an empty highlighted name, as the form asks for no field but the key.
 */
class MembretesPanelTest {
  static FormTestApp app;

  @BeforeAll
  static void openCompany() throws Exception { app = FormTestApp.open(); }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  @Test
  void twoLetterheadsAreSaved() throws Exception {
    Row r = app.openForm("MEMBRETES").getCurrentTable().getRecord();
    MaintenanceToolBar tb = app.getToolBar();
    PaymentMethodFormTest.type(r, "CODIGO", 1);
    PaymentMethodFormTest.type(r, "NOMBRE", "Central");
    PaymentMethodFormTest.type(r, "MEMBRETN", "EMPRESA DEMO S.L.");
    PaymentMethodFormTest.type(r, "MEMBRETR", "Calle Mayor 1\n28001 Madrid");
    PaymentMethodFormTest.click(tb.save);
    PaymentMethodFormTest.click(tb.clear);
    PaymentMethodFormTest.type(r, "CODIGO", 2);
    PaymentMethodFormTest.type(r, "NOMBRE", "Sucursal");
    PaymentMethodFormTest.click(tb.save);

    java.sql.ResultSet rs = app.getConnection().createStatement().executeQuery(
        "SELECT CODIGO,NOMBRE,MEMBRETN FROM MEMBRETES");
    String s = "";
    while (rs.next()) s += rs.getObject(1) + "=" + rs.getString(2).trim() + "/" + rs.getString(3) + " ";
    assertEquals("1=Central/EMPRESA DEMO S.L. 2=Sucursal/null", s.trim());
  }
}
