package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The windows the administration program opens on the master tables (the same classes the
 * accounting program opens on the company's): the master chart on CONT, summands of a
 * total heading, the inventory heading.
 */
class MasterBalanceFormsTest {
  static FormTestApp app;

  @BeforeAll
  static void openCompany() throws Exception { app = FormTestApp.open(); }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  @Test
  void masterAccountSavesWithItsLevelAndParent() throws Exception {
    // The admin program's forms run on CONT, as its start (AdminApplication.main) opens it.
    AdminApplication admin = new AdminApplication(null, "CONT", "Admin. Contabilidad", "CREAR_EMPRESA", "CREAR_EJERCICIO");
    try {
      FormWindow w = FormTestApp.openForm(admin, "AdminCuentas");
      Row r = w.getCurrentTable().getRecord();
      PaymentMethodFormTest.type(r, "CODIGO", "5999");
      PaymentMethodFormTest.type(r, "NOMBRE", "Cuenta Admin");
      PaymentMethodFormTest.click(admin.getToolBar().save);
      ResultSet rs = null;
      for (int i = 0; i < 30 && (rs == null || !rs.next()); i++) {
        FormTestApp.onEdt(() -> Thread.sleep(100));
        rs = admin.getConnection().createStatement().executeQuery("SELECT NIVEL,CACUM FROM CUENTAS WHERE CODIGO='5999'");
      }
      assertEquals(4, rs.getInt(1));
      assertEquals("599", rs.getString(2).trim());
    } finally {
      admin.getConnection().close();
    }
  }

  @Test
  void totalHeadingListsItsSummandsWithTheirGroup() throws Exception {
    EpigrafeSumandosFrame w = (EpigrafeSumandosFrame) app.openForm("BALEPISUM");
    Row r = w.sumandosPage.getRecord();
    PaymentMethodFormTest.type(r, "BALANCE", 1);
    PaymentMethodFormTest.type(r, "GRUPO", "1");
    PaymentMethodFormTest.type(r, "EPIGRAFE", "T");
    // The group of a summand (a CHAR column) shows in a text cell of the grid.
    for (int i = 0; i < 30 && !w.detailPage.getTable().hasRows(); i++) FormTestApp.onEdt(() -> Thread.sleep(100));
    Row first = w.detailPage.getTable().getCurrentRow();
    assertEquals("1", first.getValueByName("GRUPOSUM"));
    assertEquals("A", first.getValueByName("EPISUM"));
    // Guardar (Enter on the heading) on the unchanged heading hands the view to its summands, a
    // new one taking the heading's balance and group.
    PaymentMethodFormTest.click(app.getToolBar().save);
    assertEquals(w.detailPage, w.getCurrentTable());
    Row d = w.detailPage.getRecord();
    PaymentMethodFormTest.type(d, "EPISUM", "A.I");
    PaymentMethodFormTest.click(app.getToolBar().save);
    ResultSet rs = app.getConnection().createStatement().executeQuery(
        "SELECT EPISUM FROM BALEPISUM WHERE BALANCE=1 AND GRUPO='1' AND EPIGRAFE='T'");
    String sums = "";
    while (rs.next()) sums += rs.getString(1).trim();
    assertEquals("AA.IB", sums);
  }

  @Test
  void inventoryHeadingLoadsAndSaves() throws Exception {
    FormWindow w = app.openForm("ConfigInven");
    Row r = w.getCurrentTable().getRecord();
    assertEquals("A-1.VII", r.getValueByName("EPIGRAFE"));
    PaymentMethodFormTest.type(r, "EPIGRAFE", "A-1.III");
    PaymentMethodFormTest.click(app.getToolBar().save);
    for (int i = 0; i < 30 && !"A-1.III".equals(epigrafe()); i++) FormTestApp.onEdt(() -> Thread.sleep(100));
    assertEquals("A-1.III", epigrafe());
  }

  static String epigrafe() throws Exception {
    ResultSet rs = app.getConnection().createStatement().executeQuery("SELECT EPIGRAFE FROM PARINVEN");
    return rs.next() ? rs.getString(1).trim() : null;
  }
}
