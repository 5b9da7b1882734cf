package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A balance loaded by its code shows its headings (BALANEPI) in the grid detail form, whose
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

  /**
   * A new balance and new heading lines save (the headings' page is prepared with it); a top
   * heading typed over a child heading takes no parent.
   */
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
    String[][] lines = {{"A", "Activo", "A"}, {"A.1", "Caja", "C"}, {"T", "Total", "C"}};
    for (String[] l : lines) {
      // T is typed over A.1, shown again as a click on its grid line does.
      if (l[0].equals("T")) FormTestApp.onEdt(() -> w.epigrafesPage.applyParams(w.epigrafesPage.getTable().getCurrentRow()));
      PaymentMethodFormTest.type(e, "LINEA", 1);
      PaymentMethodFormTest.type(e, "EPIGRAFE", l[0]);
      FormTestApp.onEdt(() -> ((CodeTextField) e.holderOf("EPIGRAFE")).runValidators(true));
      FormTestApp.onEdt(() -> { e.setValueByName("NOMBRE", l[1]); e.setValueByName("TIPO", l[2]); });
      PaymentMethodFormTest.click(tb.save);
    }
    assertEquals("A A null A.1 C A T C null ", PartyCardsTest.rows(app.getConnection(),
        "SELECT EPIGRAFE,TIPO,PADRE FROM BALANEPI WHERE BALANCE=90"), FormTestApp.dialogs());
  }

  /** A stored balance with top headings (PADRE null) is renamed; no heading is loaded. */
  @Test
  void storedBalanceWithTopHeadingsIsRenamed() throws Exception {
    BalanceFrame w = (BalanceFrame) app.openForm("BALANCES");
    Row b = w.balancesPage.getRecord();
    PaymentMethodFormTest.type(b, "CODIGO", 2);
    for (int i = 0; i < 30 && !w.epigrafesPage.getTable().hasRows(); i++) FormTestApp.onEdt(() -> Thread.sleep(100));
    FormTestApp.onEdt(() -> b.setValueByName("NOMBRE", "Renombrado"));
    PaymentMethodFormTest.click(app.getToolBar().save);
    assertEquals("Renombrado ", PartyCardsTest.rows(app.getConnection(),
        "SELECT NOMBRE FROM BALANCES WHERE CODIGO=2"), FormTestApp.dialogs());
  }

  /** A group change with a heading of the other group loaded drops it; the balance is renamed. */
  @Test
  void groupChangeDropsTheOtherGroupsHeading() throws Exception {
    BalanceFrame w = (BalanceFrame) app.openForm("BALANCES");
    Row b = w.balancesPage.getRecord();
    PaymentMethodFormTest.type(b, "CODIGO", 1);
    PaymentMethodFormTest.click(w.grupoCombo.getItem(1));
    for (int i = 0; i < 30 && !"2".equals(w.epigrafesPage.getTable().getCurrentRow().getValueByName("GRUPO")); i++) FormTestApp.onEdt(() -> Thread.sleep(100));
    Row k = new Row(w.epigrafesPage.getTable().getCurrentRow());
    k.setValueByName("EPIGRAFE", "A-1.I");
    FormTestApp.onEdt(() -> w.epigrafesPage.applyParams(k));
    PaymentMethodFormTest.click(w.grupoCombo.getItem(0));
    FormTestApp.onEdt(() -> b.setValueByName("NOMBRE", "Renombrado"));
    PaymentMethodFormTest.click(app.getToolBar().save);
    // The save hands the view to the headings; the header takes it back for the next test.
    FormTestApp.onEdt(() -> w.setCurrentTable(w.balancesPage));
    assertEquals("Renombrado ", PartyCardsTest.rows(app.getConnection(),
        "SELECT NOMBRE FROM BALANCES WHERE CODIGO=1"), FormTestApp.dialogs());
  }

  /** A heading loaded by its key hands the window to its accounts. */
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
