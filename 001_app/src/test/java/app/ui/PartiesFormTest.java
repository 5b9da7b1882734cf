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
 * Banks, customers, suppliers, creditors, representatives, contacts, the contacts listing,
 * payment-method types, supplier classifications and currencies, opened as their menu
 * entries do on the demo company.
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
  void bankShowsItsOwnAvailableRiskWhenLoadedAndCleared() throws Exception {
    // Disponible (limit less current risk) is computed when a bank loads, and a cleared form
    // does not keep the figure of the bank shown before.
    app.getConnection().createStatement().executeUpdate("UPDATE BANCOS SET RLIMITE=5000,RACTUAL=1000 WHERE CODIGO=1");
    app.getConnection().commit();
    // Left open, as the other bank test expects to find it; shown again if that test closed it.
    FormWindow w = app.openForm("BANCOS");
    FormTestApp.onEdt(() -> { if (w.getParent() == null) app.getDesktop().add(w); w.setVisible(true); });
    BankForm bank = (BankForm) w.getCurrentTable();
    type(bank.getRecord(), "CODIGO", 1);
    assertEquals("4.000,00", bank.riskAvailable.getText(), FormTestApp.dialogs());
    FormTestApp.onEdt(app.getToolBar().clear::doClick);
    assertEquals("0,00", bank.riskAvailable.getText(), FormTestApp.dialogs());
  }

  @Test
  void customerJoinsItsUsualBankAccountByCode() throws Exception {
    // The customer form's query links CLIENTES.CUEBAN to the CLICUBAN account code.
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
  void customerTypedByCodeShowsItsBankAccounts() throws Exception {
    // The Bancos grid lists the CLICUBAN rows of a customer whose code is typed.
    java.sql.Statement st = app.getConnection().createStatement();
    st.executeUpdate("INSERT INTO CLICUBAN (CLIENTE,CODIGO,NOMBRE) VALUES (1,91,'Banco A')");
    st.executeUpdate("INSERT INTO CLICUBAN (CLIENTE,CODIGO,NOMBRE) VALUES (1,92,'Banco B')");
    app.getConnection().commit();
    ClientList w = (ClientList) app.openForm("CLIENTES");
    // The grid loads when it is shown; the form may have been closed by an earlier test.
    FormTestApp.onEdt(() -> { if (w.getParent() == null) app.getDesktop().add(w); w.setVisible(true); });
    type(w.getCurrentTable().getRecord(), "CODIGO", 1);
    Component grid = w.bankTab.getTable();
    FormTestApp.onEdt(() -> {
      for (Component c = grid; c.getParent() != null; c = c.getParent())
        if (c.getParent() instanceof JTabbedPane) ((JTabbedPane) c.getParent()).setSelectedComponent(c);
    });
    FormTestApp.onEdt(() -> { });
    assertTrue(w.bankTab.getTable().hasRows(), FormTestApp.dialogs());
    FormTestApp.onEdt(w::dispose);
  }

  @Test
  void customerShowsItsBankAccountsAfterItsKeyChange() throws Exception {
    // Cambiar Clave with another tab shown, then the Bancos grid lists the rows under the new code.
    ClientList w = (ClientList) app.openForm("CLIENTES");
    FormTestApp.onEdt(() -> { if (w.getParent() == null) app.getDesktop().add(w); w.setVisible(true); });
    DataForm f = w.getCurrentTable();
    type(f.getRecord(), "CODIGO", 83);
    type(f.getRecord(), "CUENTA", "4300000083");
    type(f.getRecord(), "NOMBREF", "Cliente 83");
    FormTestApp.onEdt(app.getToolBar().save::doClick);
    app.getConnection().createStatement().executeUpdate("INSERT INTO CLICUBAN (CLIENTE,CODIGO,NOMBRE) VALUES (83,1,'Banco 83')");
    app.getConnection().commit();
    type(f.getRecord(), "CODIGO", 83);
    java.awt.EventQueue.invokeLater(app.getToolBar().changePassword::doClick);
    ChangeKeyDialog d = ToolbarRecordActionsTest.shown(ChangeKeyDialog.class);
    FormTestApp.onEdt(() -> f.keyEditRecord.setValueByName("CODIGO", 84));
    java.awt.EventQueue.invokeLater(d::clickAccept);
    for (int i = 0; i < 50 && d.isShowing(); i++) Thread.sleep(100);
    Component grid = w.bankTab.getTable();
    FormTestApp.onEdt(() -> {
      for (Component c = grid; c.getParent() != null; c = c.getParent())
        if (c.getParent() instanceof JTabbedPane) ((JTabbedPane) c.getParent()).setSelectedComponent(c);
    });
    FormTestApp.onEdt(() -> { });
    assertTrue(w.bankTab.getTable().hasRows(), first("SELECT COUNT(*) FROM CLICUBAN WHERE CLIENTE=84") + FormTestApp.dialogs());
    FormTestApp.onEdt(w::dispose);
  }

  @Test
  void customerBankAccountIsStoredWithItsKey() throws Exception {
    // The masked account (CLAVE) is built from the typed IBAN before the row is written.
    ClientList w = (ClientList) app.openForm("CLIENTES");
    FormTestApp.onEdt(() -> { if (w.getParent() == null) app.getDesktop().add(w); w.setVisible(true); });
    type(w.getCurrentTable().getRecord(), "CODIGO", 1);
    FormTestApp.onEdt(w.bankTab::activate);
    type(w.bankTab.getRecord(), "IBAN", "ES9121000418450200051332");
    type(w.bankTab.getRecord(), "NOMBRE", "Caixa");
    FormTestApp.onEdt(app.getToolBar().save::doClick);
    String rows = apl.cont.call.DemoCompany.rows(app.getConnection(), "SELECT NOMBRE,CLAVE FROM CLICUBAN WHERE CLIENTE=1");
    assertTrue(rows.contains("[Caixa IBAN ES912100041845020005****]"), rows + FormTestApp.dialogs());
    FormTestApp.onEdt(w::dispose);
  }

  @Test
  void newCustomerTypedOverOneWithAUsualBankAccountHasNoBankLink() throws Exception {
    // Customer 78 typed over customer 1, whose usual bank account is its row 93, is stored
    // with the name shown but no link to a bank row of customer 1, nor its pending collections.
    java.sql.Statement st = app.getConnection().createStatement();
    st.executeUpdate("INSERT INTO CLICUBAN (CLIENTE,CODIGO,NOMBRE) VALUES (1,93,'Banco C')");
    st.executeUpdate("UPDATE CLIENTES SET CUEBAN=93,PAGOSPDT=726 WHERE CODIGO=1");
    app.getConnection().commit();
    ClientList w = (ClientList) app.openForm("CLIENTES");
    Row r = w.getCurrentTable().getRecord();
    type(r, "CODIGO", 1);
    type(r, "CODIGO", 78);
    FormTestApp.onEdt(app.getToolBar().save::doClick);
    assertEquals("[Ventas Contado null 0.00]", apl.cont.call.DemoCompany.rows(app.getConnection(),
        "SELECT NOMBREF,C.CUEBAN,C.PAGOSPDT FROM CONTACTOS,CLIENTES C WHERE TIPO='C' AND CODIGO=78 AND TIPO=C.TIPO AND CODIGO=C.CODIGO"),
        FormTestApp.dialogs());
  }

  @Test
  void aCustomerWithoutBankRowsShowsAndStoresNoneOfTheCustomerShownBefore() throws Exception {
    // Customer 1's bank row shown, then customer 76 typed: its Bancos detail is empty, and a
    // row typed there is stored with what was typed and its own masked key (CLAVE).
    ClientList w = (ClientList) app.openForm("CLIENTES");
    FormTestApp.onEdt(() -> { if (w.getParent() == null) app.getDesktop().add(w); w.setVisible(true); });
    Row bank = w.bankTab.getRecord();
    type(w.form.getRecord(), "CODIGO", 1);
    Component grid = w.bankTab.getTable();
    FormTestApp.onEdt(() -> {
      for (Component c = grid; c.getParent() != null; c = c.getParent())
        if (c.getParent() instanceof JTabbedPane) ((JTabbedPane) c.getParent()).setSelectedComponent(c);
    });
    FormTestApp.onEdt(w.bankTab::activate);
    type(bank, "ENTIDAD", "2100");
    type(bank, "NOMBRE", "Caixa D");
    FormTestApp.onEdt(app.getToolBar().save::doClick);
    // Escape twice: to the grid's row, then back to the customer.
    FormTestApp.onEdt(w::canClose);
    FormTestApp.onEdt(w::canClose);
    assertEquals("Caixa D", bank.getValueByName("NOMBRE"), FormTestApp.dialogs());
    type(w.form.getRecord(), "CODIGO", 76);
    assertEquals(null, bank.getValueByName("ENTIDAD"));
    FormTestApp.onEdt(app.getToolBar().save::doClick);
    FormTestApp.onEdt(w.bankTab::activate);
    type(bank, "ENTIDAD", "2100");
    type(bank, "NOMBRE", "Banco 76");
    FormTestApp.onEdt(app.getToolBar().save::doClick);
    assertEquals("[Banco 76 2100  210****]", apl.cont.call.DemoCompany.rows(app.getConnection(),
        "SELECT NOMBRE,ENTIDAD,CLAVE FROM CLICUBAN WHERE CLIENTE=76"), FormTestApp.dialogs());
    FormTestApp.onEdt(w::dispose);
  }

  @Test
  void aBankRowLoadedForAnotherCustomerShowsItsOwnDefaultTick() throws Exception {
    // Customer 73's row 1, its default, shown, then customer 75 typed: its row 1, not its
    // default, fills the detail unticked, so editing and saving it leaves 75 with no default.
    ClientList w = (ClientList) app.openForm("CLIENTES");
    FormTestApp.onEdt(() -> { if (w.getParent() == null) app.getDesktop().add(w); w.setVisible(true); });
    Row r = w.form.getRecord();
    type(r, "CODIGO", 1);
    type(r, "CODIGO", 73);
    FormTestApp.onEdt(app.getToolBar().save::doClick);
    type(r, "CODIGO", 75);
    FormTestApp.onEdt(app.getToolBar().save::doClick);
    java.sql.Statement st = app.getConnection().createStatement();
    st.executeUpdate("INSERT INTO CLICUBAN (CLIENTE,CODIGO,NOMBRE) VALUES (73,1,'Banco 73')");
    st.executeUpdate("INSERT INTO CLICUBAN (CLIENTE,CODIGO,NOMBRE) VALUES (75,1,'Banco 75')");
    st.executeUpdate("UPDATE CLIENTES SET CUEBAN=1 WHERE CODIGO=73");
    app.getConnection().commit();
    type(r, "CODIGO", 73);
    Component grid = w.bankTab.getTable();
    FormTestApp.onEdt(() -> {
      for (Component c = grid; c.getParent() != null; c = c.getParent())
        if (c.getParent() instanceof JTabbedPane) ((JTabbedPane) c.getParent()).setSelectedComponent(c);
    });
    FormTestApp.onEdt(w.bankTab::activate);
    FormTestApp.onEdt(w.bankTab.getTable()::focusCurrentCell);
    assertEquals("Banco 73", w.bankTab.getRecord().getValueByName("NOMBRE"), FormTestApp.dialogs());
    FormTestApp.onEdt(w::canClose);
    FormTestApp.onEdt(w::canClose);
    type(r, "CODIGO", 75);
    FormTestApp.onEdt(w.bankTab::activate);
    type(w.bankTab.getRecord(), "NOMBRE", "Banco 75 B");
    FormTestApp.onEdt(app.getToolBar().save::doClick);
    FormTestApp.onEdt(w::canClose);
    FormTestApp.onEdt(w::canClose);
    assertEquals("[73 1][75 null]", apl.cont.call.DemoCompany.rows(app.getConnection(),
        "SELECT CODIGO,CUEBAN FROM CLIENTES WHERE CODIGO=73 OR CODIGO=75"), FormTestApp.dialogs());
    FormTestApp.onEdt(w::dispose);
  }

  @Test
  void accountFieldMovesOverTheAccountsWithTheToolbar() throws Exception {
    // The customer's account, a search of another table than the form's, moves over the
    // accounts (its search binding once took the search window's name, "dialogN", as a where clause).
    ClientList w = (ClientList) app.openForm("CLIENTES");
    FormTestApp.onEdt(() -> { if (w.getParent() == null) app.getDesktop().add(w); w.setVisible(true); });
    Row r = w.form.getRecord();
    PaymentMethodFormTest.focus(r, "CUENTA");
    FormTestApp.onEdt(app.getToolBar().first::doClick);
    assertEquals("1000000000", r.getValueByName("CUENTA"), FormTestApp.dialogs());
    FormTestApp.onEdt(w::dispose);
  }

  @Test
  void contactListCodeMovesOverTheCustomersWithTheToolbar() throws Exception {
    // The contact list's starting code, a search no foreign key takes over, moves over the
    // customers (its bound field once took the search window's name, "dialogN", as a where clause).
    ReportBase[] r = new ReportBase[1];
    FormTestApp.onEdt(() -> r[0] = app.createReport("CONTACTOS"));
    RecordFrame f = r[0].getFrame();
    FormTestApp.onEdt(() -> { if (f.getParent() == null) app.getDesktop().add(f); f.setVisible(true); });
    Row b = f.getBindings();
    PaymentMethodFormTest.focus(b, "CODINI");
    FormTestApp.onEdt(app.getToolBar().next::doClick);
    assertTrue(VatTablesFormTest.query(app, "SELECT CODIGO FROM CONTACTOS WHERE TIPO='C' ORDER BY TIPO,CODIGO")
        .startsWith("[" + b.getValueByName("CODINI") + "]"), FormTestApp.dialogs());
    FormTestApp.onEdt(f::dispose);
  }

  @Test
  void leavingTheCodeFieldAgainKeepsTheTabChosen() throws Exception {
    // The code of the customer shown (a new one here) is not loaded again when its field is
    // left, so the tab chosen meanwhile stays.
    ClientList w = (ClientList) app.openForm("CLIENTES");
    Row r = w.getCurrentTable().getRecord();
    type(r, "CODIGO", 99);
    Component grid = w.bankTab.getTable();
    JTabbedPane[] outer = new JTabbedPane[1];
    FormTestApp.onEdt(() -> {
      for (Component c = grid; c.getParent() != null; c = c.getParent())
        if (c.getParent() instanceof JTabbedPane) (outer[0] = (JTabbedPane) c.getParent()).setSelectedComponent(c);
    });
    type(r, "CODIGO", 99);
    FormTestApp.onEdt(() -> { });
    assertEquals(2, outer[0].getSelectedIndex());
    FormTestApp.onEdt(w::dispose);
  }

  @Test
  void aNewCodeCheckedOnAnotherTabKeepsTheTabChosen() throws Exception {
    // A new code is typed and another tab chosen; the code's check runs only when one of
    // its fields is clicked, and the new customer starts on that tab.
    ClientList w = (ClientList) app.openForm("CLIENTES");
    Row r = w.form.getRecord();
    FormTestApp.onEdt(() -> r.setValueByName("CODIGO", 98));
    Component grid = w.bankTab.getTable();
    JTabbedPane[] outer = new JTabbedPane[1];
    FormTestApp.onEdt(() -> {
      for (Component c = grid; c.getParent() != null; c = c.getParent())
        if (c.getParent() instanceof JTabbedPane) (outer[0] = (JTabbedPane) c.getParent()).setSelectedComponent(c);
    });
    FormTestApp.onEdt(() -> ((CodeTextField) r.holderOf("CODIGO")).runValidators(false));
    assertEquals(2, outer[0].getSelectedIndex());
    FormTestApp.onEdt(w::dispose);
  }

  @Test
  void customerRefusesAnUnknownRepresentativeAndSavesAKnownOne() throws Exception {
    // The representative is checked against the contacts of type R, like the other codes.
    FormWindow w = app.openForm("CLIENTES");
    ClientEditor customer = (ClientEditor) w.getCurrentTable();
    Row r = customer.getRecord();
    type(r, "CODIGO", 104);
    type(r, "CUENTA", "4300000104");
    type(r, "NOMBREF", "Cliente Cuatro SL");
    FormTestApp.dialogs();
    FormTestApp.onEdt(() -> customer.representative.requestFocusInWindow());
    FormTestApp.onEdt(() -> { customer.representative.set(99); customer.representative.runValidators(false); });
    FormTestApp.onEdt(app.getToolBar().save::doClick);
    assertTrue(FormTestApp.dialogs().contains("No se ha encontrado: Representante"));
    assertEquals(null, first("SELECT CODIGO FROM CLIENTES WHERE CODIGO=104"));
    FormTestApp.onEdt(() -> { customer.representative.set(1); customer.representative.runValidators(false); });
    assertEquals("Representante Uno", customer.representativeCode.get());
    FormTestApp.onEdt(app.getToolBar().save::doClick);
    assertEquals(1, first("SELECT REPRESENTANTE FROM CLIENTES WHERE CODIGO=104"), FormTestApp.dialogs());
    FormTestApp.onEdt(w::dispose);
  }

  @Test
  void suppliersCreditorsRepresentativesAndContactsAreSavedAsContactsOfTheirType() throws Exception {
    // Suppliers and sales representatives.
    FormWindow w = app.openForm("PROVEEDORES");
    Row r = w.getCurrentTable().getRecord();
    type(r, "CODIGO", 201);
    type(r, "CUENTA", "4000000201");
    type(r, "NOMBREF", "Proveedor Uno SL");
    FormTestApp.onEdt(app.getToolBar().save::doClick);
    assertEquals("Proveedor Uno SL", first("SELECT NOMBREF FROM CONTACTOS WHERE TIPO='P' AND CODIGO=201"), FormTestApp.dialogs());
    assertEquals(201, first("SELECT CODIGO FROM PROVEEDORES WHERE CODIGO=201"));
    FormTestApp.onEdt(w::dispose);
    w = app.openForm("REPRESENTANTES");
    r = w.getCurrentTable().getRecord();
    type(r, "CODIGO", 2);
    type(r, "NOMBREF", "Representante Dos");
    FormTestApp.onEdt(app.getToolBar().save::doClick);
    assertEquals("Representante Dos", first("SELECT NOMBREF FROM CONTACTOS WHERE TIPO='R' AND CODIGO=2"), FormTestApp.dialogs());
    assertEquals(2, first("SELECT CODIGO FROM REPRESENTANTES WHERE CODIGO=2"));
    FormTestApp.onEdt(w::dispose);
    // Creditors and contacts.
    w = app.openForm("ACREEDORES");
    r = w.getCurrentTable().getRecord();
    type(r, "CODIGO", 301);
    type(r, "CUENTA", "4100000301");
    type(r, "NOMBREF", "Acreedor Uno SL");
    FormTestApp.onEdt(app.getToolBar().save::doClick);
    assertEquals(301, first("SELECT CODIGO FROM ACREEDORES WHERE CODIGO=301"), FormTestApp.dialogs());
    FormTestApp.onEdt(w::dispose);
    w = app.openForm("CONTACTOS");
    r = w.getCurrentTable().getRecord();
    type(r, "CODIGO", 401);
    type(r, "NOMBREF", "Contacto Uno");
    FormTestApp.onEdt(app.getToolBar().save::doClick);
    assertEquals("Contacto Uno", first("SELECT NOMBREF FROM CONTACTOS WHERE TIPO='X' AND CODIGO=401"), FormTestApp.dialogs());
    FormTestApp.onEdt(w::dispose);
  }

  @Test
  void aSupplierEditedThenLeftByItsUnchangedCodeKeepsTheEdit() throws Exception {
    // The code of the supplier shown, left again unchanged, does not reload it over the town
    // typed meanwhile, so Guardar saves the town.
    FormWindow w = app.openForm("PROVEEDORES");
    FormTestApp.onEdt(() -> { if (w.getParent() == null) app.getDesktop().add(w); w.setVisible(true); });
    Row r = w.getCurrentTable().getRecord();
    type(r, "CODIGO", 1);
    type(r, "POBLACION", "Teruel");
    type(r, "CODIGO", 1);
    FormTestApp.onEdt(app.getToolBar().save::doClick);
    assertEquals("Teruel", first("SELECT POBLACION FROM CONTACTOS WHERE TIPO='P' AND CODIGO=1"), FormTestApp.dialogs());
  }

  @Test
  void paymentMethodTypeKeepsItsRemittanceFlag() throws Exception {
    // Payment-method types: a fixed set whose rows take only their remittance flag.
    FormWindow w = app.openForm("FORMASPAGOT");
    Row r = w.getCurrentTable().getRecord();
    type(r, "CODIGO", 1);
    Object before = first("SELECT REMESAS FROM FORMASPAGOT WHERE CODIGO=1");
    // The box is clicked as a user does, taking the focus from the code.
    javax.swing.AbstractButton box = (javax.swing.AbstractButton) r.holderOf("REMESAS");
    FormTestApp.onEdt(box::requestFocusInWindow);
    FormTestApp.onEdt(box::doClick);
    FormTestApp.onEdt(app.getToolBar().save::doClick);
    assertEquals(!Boolean.TRUE.equals(before), first("SELECT REMESAS FROM FORMASPAGOT WHERE CODIGO=1"), FormTestApp.dialogs());
    FormTestApp.onEdt(w::dispose);
  }

  @Test
  void contactsListingOfRepresentantsByCode() throws Exception {
    // Contacts listing, representatives ordered by code.
    ContactsReport[] rep = new ContactsReport[1];
    FormTestApp.onEdt(() -> rep[0] = new ContactsReport(app, app.dataModel, false));
    Row p = new Row("CONTIP", "ORDEN", "CODINI", "CODFIN", "TIPOG", "REPRESENTANTE", "FORMAPAGO", "CPINI", "CPFIN",
        "CODPAIS", "OCULTAR", "BAJAREF", "ALTAINI", "ALTAFIN", "BAJAINI", "BAJAFIN", "OBSERV");
    p.setValueByName("CONTIP", "R");
    p.setValueByName("ORDEN", "CODIGO");
    p.setValueByName("OCULTAR", false);
    p.setValueByName("OBSERV", false);
    db.jdbc.SQLQuery q = rep[0].buildQuery(app.getConnection(), p);
    assertTrue(q.hasNext());
    assertEquals("Representante Uno", String.valueOf(q.get("NOMBREF")).trim());
  }

  @Test
  void contactsListingChecksItsPaymentMethodAndKeepsOneSelectionTab() throws Exception {
    // Aceptar with an unknown Forma de Pago is refused, and its dialog keeps its two tabs.
    ContactsReport[] rep = new ContactsReport[1];
    FormTestApp.onEdt(() -> rep[0] = new ContactsReport(app, app.dataModel, false));
    ContactListParamsPanel f = (ContactListParamsPanel) rep[0].getFrame();
    FormTestApp.dialogs();
    FormTestApp.onEdt(() -> f.getBindings().setValueByName("FORMAPAGO", 99));
    FormTestApp.onEdt(() -> f.acceptAction.actionPerformed(null));
    String shown = "";
    for (int i = 0; i < 30 && shown.isEmpty(); i++) { Thread.sleep(100); shown = FormTestApp.dialogs(); }
    assertTrue(shown.contains("Forma de Pago"), shown);
    assertEquals(2, f.tabs.getTabCount());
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

  /** A currency typed after another shows its own rates (2 has one, 3 none). */
  @Test
  void aCurrencyTypedAfterAnotherShowsItsOwnRates() throws Exception {
    java.sql.Statement st = app.getConnection().createStatement();
    st.executeUpdate("INSERT INTO MONEDAS (CODIGO,NOMBRE) VALUES (2,'Dolar')");
    st.executeUpdate("INSERT INTO MONEDAS (CODIGO,NOMBRE) VALUES (3,'Libra')");
    st.executeUpdate("INSERT INTO CAMBIOS (MONEDA,FECHA,CAMBIO) VALUES (2,'15-01-" + FormTestApp.YEAR + "',1.1)");
    app.getConnection().commit();
    MonedasFrame w = (MonedasFrame) app.openForm("MONEDAS");
    FormTestApp.onEdt(() -> { if (w.getParent() == null) app.getDesktop().add(w); w.setVisible(true); });
    for (int code : new int[] {2, 3, 2}) {
      FormTestApp.onEdt(() -> w.setCurrentTable(w.monedas));
      type(w.monedas.getRecord(), "CODIGO", code);
      for (int i = 0; i < 10; i++) FormTestApp.onEdt(() -> Thread.sleep(100));
      Row row = w.cambios.getTable().getCurrentRow();
      assertEquals(code == 2 ? "2" : "null", String.valueOf(row == null ? null : row.getValueByName("MONEDA")), "moneda " + code);
    }
    FormTestApp.onEdt(() -> { w.setCurrentTable(w.monedas); w.dispose(); });
  }

  @Test
  void accountingCurrencyIsRenamedOnceAskedBeforeItsSave() throws Exception {
    // Currency 1 asks before the save task; asked inside it, the question cannot be answered
    // until the wait window opens over it, and shows the whole time.
    FormWindow w = app.openForm("MONEDAS");
    FormTestApp.onEdt(() -> { if (w.getParent() == null) app.getDesktop().add(w); w.setVisible(true); });
    DataForm currency = w.getCurrentTable();
    type(currency.getRecord(), "CODIGO", 1);
    FormTestApp.onEdt(w::canClose);
    // The click into Nombre runs the check of the rates' Fecha, left behind, or of Código, left
    // with Tab (the code unchanged).
    FormTestApp.onEdt(() -> ((CodeTextField) ((DataForm) w.getTables().get(1)).getRecord().holderOf("FECHA")).runValidators(false));
    FormTestApp.onEdt(() -> ((CodeTextField) currency.getRecord().holderOf("CODIGO")).runValidators(false));
    type(currency.getRecord(), "NOMBRE", "Euro");
    FormTestApp.dialogs();
    FormTestApp.onEdt(app.getToolBar().save::doClick);
    String asked = FormTestApp.dialogs();
    assertEquals(1, asked.split("Se dispone a realizar").length - 1, asked);
    assertEquals("Euro", first("SELECT NOMBRE FROM MONEDAS WHERE CODIGO=1"));
    FormTestApp.onEdt(w::canClose);
    FormTestApp.onEdt(w::dispose);
  }
}
