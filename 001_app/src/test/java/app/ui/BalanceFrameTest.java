package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J69: a balance loaded by its code shows its headings (BALANEPI) in the grid detail form, whose
 * key (BALANCE,GRUPO,EPIGRAFE) is incomplete until a line is chosen.
 */
class BalanceFrameTest {
  static FormTestApp app;

  @BeforeAll
  static void openCompany() throws Exception { app = FormTestApp.open(); }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  @Test
  void loadingABalanceFillsItsHeadingsGrid() throws Exception {
    BalanceFrame w = (BalanceFrame) app.openForm("BALANCES");
    PaymentMethodFormTest.type(w.balancesPage.getRecord(), "CODIGO", 1);
    for (int i = 0; i < 30 && !w.epigrafesPage.getTable().hasRows(); i++) FormTestApp.onEdt(() -> Thread.sleep(100));
    assertEquals("A", w.epigrafesPage.getTable().getCurrentRow().getValueByName("EPIGRAFE"));
  }

  /** J69: a new balance and a new heading line save (the headings' page is prepared with it). */
  @Test
  void newBalanceAndHeadingAreSaved() throws Exception {
    BalanceFrame w = (BalanceFrame) app.openForm("BALANCES");
    MaintenanceToolBar tb = app.getToolBar();
    Row b = w.balancesPage.getRecord();
    PaymentMethodFormTest.type(b, "CODIGO", 90);
    FormTestApp.onEdt(() -> { b.setValueByName("NOMBRE", "Prueba"); b.setValueByName("GRUPO1", "Activo"); });
    PaymentMethodFormTest.click(tb.save);
    Row e = w.epigrafesPage.getRecord();
    FormTestApp.onEdt(() -> w.setCurrentTable(w.epigrafesPage));
    PaymentMethodFormTest.type(e, "LINEA", 1);
    PaymentMethodFormTest.type(e, "EPIGRAFE", "A");
    FormTestApp.onEdt(() -> { e.setValueByName("NOMBRE", "Caja"); e.setValueByName("TIPO", "C"); });
    PaymentMethodFormTest.click(tb.save);
    ResultSet rs = app.getConnection().createStatement().executeQuery(
        "SELECT EPIGRAFE,TIPO FROM BALANEPI WHERE BALANCE=90");
    assertTrue(rs.next(), FormTestApp.dialogs());
    assertEquals("A C", rs.getString(1).trim() + " " + rs.getString(2));
  }

  /** J70: a heading loaded by its key hands the window to its accounts. */
  @Test
  void loadedHeadingGoesOnToItsAccounts() throws Exception {
    BalanceCuentasFrame w = (BalanceCuentasFrame) app.openForm("BALEPICU");
    PaymentMethodFormTest.type(w.epigrafesPage.getRecord(), "BALANCE", 1);
    PaymentMethodFormTest.type(w.epigrafesPage.getRecord(), "GRUPO", "1");
    PaymentMethodFormTest.type(w.epigrafesPage.getRecord(), "EPIGRAFE", "A.I");
    for (int i = 0; i < 30 && w.getCurrentTable() != w.cuentasPage; i++) FormTestApp.onEdt(() -> Thread.sleep(100));
    assertEquals(w.cuentasPage, w.getCurrentTable());
  }
}
