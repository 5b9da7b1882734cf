package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The balance definition windows the administration program opens on the master tables (the same
 * classes the accounting program opens on the company's): J197 summands of a total heading, J199
 * the inventory heading.
 */
class MasterBalanceFormsTest {
  static FormTestApp app;

  @BeforeAll
  static void openCompany() throws Exception { app = FormTestApp.open(); }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  @Test
  void j197TotalHeadingListsItsSummandsWithTheirGroup() throws Exception {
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
  }

  @Test
  void j199InventoryHeadingLoadsAndSaves() throws Exception {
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
