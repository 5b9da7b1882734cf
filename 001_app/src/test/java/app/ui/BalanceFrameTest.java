package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
}
