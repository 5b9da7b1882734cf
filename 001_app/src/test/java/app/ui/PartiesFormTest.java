package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.awt.Component;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J169 banks, J162 supplier classifications and J46 currencies, opened as their menu entries do
 * on the demo company.
 */
class PartiesFormTest {
  static FormTestApp app;

  @BeforeAll
  static void openCompany() throws Exception { app = FormTestApp.open(); }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  /** Types a value into a field and leaves it, which runs its validators. */
  static void type(Row r, String col, Object v) throws Exception {
    FormTestApp.onEdt(() -> ((JComponent) r.holderOf(col)).requestFocusInWindow());
    FormTestApp.onEdt(() -> {
      r.setValueByName(col, v);
      if (r.holderOf(col) instanceof CodeTextField) ((CodeTextField) r.holderOf(col)).runValidators(false);
    });
  }

  static Object first(String sql) throws Exception {
    ResultSet rs = app.getConnection().createStatement().executeQuery(sql);
    return rs.next() ? rs.getObject(1) : null;
  }

  @Test
  void bankDetailFieldsOfAnExistingBankAreSaved() throws Exception {
    FormWindow w = app.openForm("BANCOS");
    // The documents tab does not take over the window: the bank form stays current.
    assertTrue(w.getCurrentTable() instanceof BankForm, String.valueOf(w.getCurrentTable()));
    DataForm bank = w.getCurrentTable();
    Row r = bank.getRecord();
    type(r, "CODIGO", 1);
    assertEquals("Banco Uno", r.getValueByName("NOMBREF"));
    // RLIMITE is a column of the BANCOS detail table, joined by TIPO and CODIGO, on the
    // "Bancarios" tab.
    Component limit = (Component) bank.getDetailValues("BANCOS").holderOf("RLIMITE");
    FormTestApp.onEdt(() -> {
      for (Component c = limit; c.getParent() != null; c = c.getParent())
        if (c.getParent() instanceof JTabbedPane) ((JTabbedPane) c.getParent()).setSelectedComponent(c);
    });
    type(bank.getDetailValues("BANCOS"), "RLIMITE", new BigDecimal("7000.00"));
    FormTestApp.onEdt(app.getToolBar().save::doClick);
    assertEquals(0, new BigDecimal("7000").compareTo((BigDecimal) first("SELECT RLIMITE FROM BANCOS WHERE CODIGO=1")),
        FormTestApp.dialogs());
    // A cleared form proposes the bank group's account, zero padded, until a code is typed.
    FormTestApp.onEdt(app.getToolBar().clear::doClick);
    assertEquals("5720000000", r.getValueByName("CUENTA"));
    FormTestApp.onEdt(w::dispose);
  }

  @Test
  void customerJoinsItsUsualBankAccountByCode() throws Exception {
    // J158: the customer form's query links CLIENTES.CUEBAN to the CLICUBAN account code.
    java.sql.PreparedStatement ps = app.getConnection().prepareStatement("SELECT NOMBREF,C0.CUEBAN,C6.IBAN"
        + " FROM CONTACTOS,CLIENTES C0,CLICUBAN C6 WHERE TIPO=? AND CODIGO=? AND TIPO*=C0.TIPO"
        + " AND CODIGO*=C0.CODIGO AND CODIGO*=C6.CLIENTE AND C0.CUEBAN*=C6.CODIGO");
    ps.setObject(1, "C");
    ps.setObject(2, 1);
    ResultSet rs = ps.executeQuery();
    assertTrue(rs.next());
    assertEquals("Ventas Contado", rs.getString(1));
  }

  @Test
  void supplierClassificationTakesANumericCode() throws Exception {
    FormWindow w = app.openForm("TIPOSPRO");
    Row r = w.getCurrentTable().getRecord();
    type(r, "CODIGO", 1);
    type(r, "NOMBRE", "Nacionales");
    FormTestApp.onEdt(app.getToolBar().save::doClick);
    assertEquals("Nacionales", first("SELECT NOMBRE FROM TIPOSPRO WHERE CODIGO=1"), FormTestApp.dialogs());
    FormTestApp.onEdt(w::dispose);
  }

  @Test
  void currenciesOpenOnTheCurrencyNotOnItsRates() throws Exception {
    FormWindow w = app.openForm("MONEDAS");
    assertTrue(w.getCurrentTable() instanceof MonedasPanel, String.valueOf(w.getCurrentTable()));
    FormTestApp.onEdt(w::dispose);
  }

  @Test
  void aStoredCurrencyTypedByCodeGoesOnToItsRates() throws Exception {
    FormWindow w = app.openForm("MONEDAS");
    type(w.getCurrentTable().getRecord(), "CODIGO", 1);
    FormTestApp.onEdt(() -> { });
    assertTrue(w.getCurrentTable() instanceof CambiosPanel, String.valueOf(w.getCurrentTable()));
    FormTestApp.onEdt(w::dispose);
  }
}
