package app.ui;

import java.awt.EventQueue;
import java.sql.Connection;

import apl.cont.call.DemoCompany;

/**
 * The demo company open in an Application whose forms are built the way AccountingApp.createForm
 * builds them; for the form tests.
 */
class FormTestApp extends Application {
  static final int YEAR = DemoCompany.YEAR;
  static Connection cont;

  AccountingParams dataModel;

  FormTestApp() {
    super("Contabilidad");
  }

  // The entries of AccountingApp.createForm/createSearchDialog the tests open.
  @Override
  protected FormWindow createForm(String name) {
    if ("FORMASPAGO".equals(name))
      return new PaymentMethodsWindow(this);
    if ("CUENTAS".equals(name))
      return new AccountsForm(this, dataModel);
    if ("AMORTIZ".equals(name))
      return new AmortizationList(this, dataModel);
    if ("CLIENTES".equals(name))
      return new ClientList(this, dataModel);
    if ("PROVEEDORES".equals(name))
      return new SupplierRecordForm(this, dataModel);
    if ("REPRESENTANTES".equals(name))
      return new RepresentantesWindow(this, dataModel);
    if ("ACREEDORES".equals(name))
      return new CreditorList(this, dataModel);
    if ("CONTACTOS".equals(name))
      return new ContactsWindow(this, dataModel);
    if ("FORMASPAGOT".equals(name))
      return new PaymentTypeWindow(this);
    if ("AMORTIP".equals(name))
      return new AmortizationPlan(this, dataModel);
    if ("BALANCES".equals(name))
      return new BalanceFrame(this);
    if ("ASIENTOS".equals(name))
      return new EntryFrame(this, dataModel);
    if ("MEMBRETES".equals(name))
      return new MembretesFrame(this);
    if ("ConfigCobros".equals(name))
      return new ModuleConfig(this, dataModel, "Cobros");
    if ("ConfigPagos".equals(name))
      return new ModuleConfig(this, dataModel, "Pagos");
    if ("ConfigIvaRep".equals(name))
      return new VatOutputConfig(this, dataModel);
    if ("ConfigIvaSop".equals(name))
      return new VatInputConfig(this, dataModel);
    if ("ConfigRemesas".equals(name))
      return new RemittanceConfig(this, dataModel);
    if ("ConfigTalonario".equals(name))
      return new ChequeBookConfig(this, dataModel);
    if ("ConfigAmortiz".equals(name))
      return new AmortizationConfigForm(this);
    if ("BANCOS".equals(name))
      return new BankList(this, dataModel);
    if ("TIPOSPRO".equals(name))
      return new ClassificationTypeFrame(this, "PROVEEDORES", dataModel);
    if ("MONEDAS".equals(name))
      return new MonedasFrame(this);
    if ("RECIBOS".equals(name))
      return new ReceiptsWindow(this, dataModel);
    if ("COBROS".equals(name))
      return new CollectionsFrame(this, dataModel);
    if ("IVAREP".equals(name))
      return new VatBookPanel(this, dataModel);
    if ("CONCONT".equals(name))
      return new AccountConceptsFrame(this);
    if ("TDIARIOS".equals(name))
      return new TiposDiariosWindow(this);
    if ("IMPUTACIONES".equals(name))
      return new CodeNameForm(this, "Imputaciones", name, -4, 30);
    if ("ApuntesCuentas".equals(name))
      return new LedgerFrame(this, dataModel);
    if ("AdminCuentas".equals(name))
      return new AccountsFrame(this);
    if ("BALEPICU".equals(name))
      return new BalanceCuentasFrame(this);
    if ("BALEPISUM".equals(name))
      return new EpigrafeSumandosFrame(this);
    if ("INVENCAB".equals(name))
      return new InventoryWindow(this, dataModel);
    if ("ConfigInven".equals(name))
      return new InventoryParamWindow(this);
    if ("REMESAS".equals(name))
      return new RemittancesWindow(this, dataModel);
    if ("FORRECIBOS".equals(name))
      return new ReceiptFormatsWindow(this, dataModel);
    if ("FORCOBROSCARTA".equals(name))
      return new PaymentLetterFormatsWindow(this);
    if ("FORTALONARIO".equals(name))
      return new ChequeFormatsWindow(this);
    if ("FORTALONCARTA".equals(name))
      return new ChequeLetterFormatsWindow(this);
    if ("PAGOSPREV".equals(name))
      return new ForecastListDialog(this, dataModel);
    if ("IVASREP".equals(name))
      return new CatalogForm(this, dataModel, name, "Series de IVA Repercutido");
    if ("IVASSOP".equals(name))
      return new CatalogForm(this, dataModel, name, "Series de IVA Soportado");
    if ("IVATIPOS".equals(name))
      return new TiposIvaFrame(this, dataModel);
    if ("TIPOSRET".equals(name))
      return new WithholdingTypeForm(this, dataModel);
    if ("FORIVAREP".equals(name))
      return new VatOutputFormatsWindow(this);
    if ("LOGOTIPOS".equals(name))
      return new LogotiposFrame(this);
    return null;
  }

  @Override
  protected LookupDialog createSearchDialog(String name) {
    if ("FORMASPAGOT".equals(name))
      return PaymentTypeWindow.createDescriptor(this);
    if ("TIPOSACR".equals(name))
      return ClassificationTypeFrame.createForm(this, "ACREEDORES", dataModel);
    if ("AMORMET".equals(name))
      return AmortizationPlan.buildMethodsTable(this);
    if ("AMORTIP".equals(name))
      return AmortizationPlan.buildTypesTable(this);
    if ("AMORTIZ".equals(name))
      return AmortizationList.buildTableDef(this, dataModel);
    if ("FORMASPAGO".equals(name))
      return PaymentMethodsWindow.create(this);
    if ("ASIENTOS".equals(name))
      return EntryFrame.createTableDefinition(this);
    if ("MEMBRETES".equals(name))
      return MembretesFrame.buildTable(this);
    if ("CONCONT".equals(name))
      return AccountConceptsFrame.buildAccountConceptsTable(this);
    if ("BALANCES".equals(name))
      return BalanceFrame.newBalancesTable(this);
    if ("BALANEPI".equals(name))
      return BalanceFrame.newEpigrafesTable(this);
    if ("BALEPISUM".equals(name))
      return BalanceFrame.newSumandosTable(this);
    if ("INVENCAB".equals(name))
      return InventoryWindow.createInventoryLookup(this, dataModel);
    if ("CUENTAS".equals(name))
      return AccountsForm.createAccountsTable(this, dataModel);
    if ("CUENTASMOV".equals(name))
      return AccountsForm.createMovementAccountsTable(this, dataModel);
    if ("TDIARIOS".equals(name))
      return TiposDiariosWindow.buildQuery(this);
    if ("COBROS".equals(name))
      return CollectionsFrame.buildCollectionsTable(this, dataModel);
    if ("IMPUTACIONES".equals(name))
      return new LookupDialog(this, "Imputaciones", name, -4, 30);
    if ("CONTACTOS".equals(name))
      return ContactsWindow.createContactsList(this, dataModel);
    if ("ContactosPorTipo".equals(name))
      return ContactFormWindow.createContactSearch(this, dataModel);
    if ("FORTALONARIO".equals(name))
      return ChequeFormatsWindow.createDescriptor(this);
    if ("TIPOSPRO".equals(name))
      return ClassificationTypeFrame.createForm(this, "PROVEEDORES", dataModel);
    if ("TIPOSCLI".equals(name))
      return ClassificationTypeFrame.createForm(this, "CLIENTES", dataModel);
    if ("MONEDAS".equals(name))
      return MonedasFrame.buildTable(this);
    if ("RECIBOS".equals(name))
      return ReceiptsWindow.createReceiptsList(this, dataModel);
    if ("CLIENTES".equals(name))
      return AccountingApp.createPartySearch(this, dataModel, name, "Clientes");
    if ("IVAREP".equals(name))
      return VatBookPanel.createDefinition(this, dataModel);
    if ("REMESAS".equals(name))
      return RemittancesWindow.createRemittancesList(this, dataModel);
    if ("BancosRiesgos".equals(name))
      return BankList.buildDefinition(this, dataModel);
    if ("FORRECIBOS".equals(name))
      return ReceiptFormatsWindow.createDescriptor(this);
    if ("FORCOBROSCARTA".equals(name))
      return PaymentLetterFormatsWindow.create(this);
    if ("FORTALONCARTA".equals(name))
      return ChequeLetterFormatsWindow.createDescriptor(this);
    if ("PAGOSPREV".equals(name))
      return ForecastListDialog.buildForecastQuery(this);
    if ("LOGOTIPOS".equals(name))
      return LogotiposFrame.buildTable(this);
    if ("REPRESENTANTES".equals(name))
      return RepresentantesWindow.buildQuery(this, dataModel);
    if ("PROVEEDORES".equals(name))
      return AccountingApp.createPartySearch(this, dataModel, name, "Proveedores");
    if ("ACREEDORES".equals(name))
      return AccountingApp.createPartySearch(this, dataModel, name, "Acreedores");
    if ("IVASREP".equals(name))
      return CatalogForm.buildCatalogDefinition(this, name, "Series de IVA Repercutido");
    if ("IVASSOP".equals(name))
      return CatalogForm.buildCatalogDefinition(this, name, "Series de IVA Soportado");
    if ("IVATIPOS".equals(name))
      return TiposIvaFrame.buildTable(this);
    if ("TIPOSRET".equals(name))
      return WithholdingTypeForm.createForm(this);
    if ("FORIVAREP".equals(name))
      return VatOutputFormatsWindow.create(this);
    return null;
  }

  /** Opens a form as its menu entry does (runFormDefault), with errors thrown. */
  FormWindow openForm(String name) throws Exception {
    FormWindow[] w = new FormWindow[1];
    onEdt(() -> { w[0] = getForm(name); w[0].query(null); });
    // The toolbar follows the frame once it is shown and activated (another form may hold it).
    for (int i = 0; i < 50 && !java.util.Arrays.asList(getToolBar().save.getActionListeners())
        .contains(w[0].getCurrentTable() == null ? null : w[0].getCurrentTable().getSaveListener()); i++) {
      Thread.sleep(100);
      onEdt(() -> { });
    }
    return w[0];
  }

  /** Creates CONT and the demo company and connects to it. */
  static FormTestApp open() throws Exception {
    close(null);
    DemoCompany.open();
    cont = DemoCompany.cont;
    FormTestApp[] app = new FormTestApp[1];
    EventQueue.invokeAndWait(() -> { app[0] = new FormTestApp(); app[0].setVisible(true); });
    app[0].setHost(null);
    // As after the program's login: a parameter form's save reconnects to the same database.
    app[0].setCredentials("DBA", "SQL");
    app[0].setConnection(app[0].connect("CONT_" + YEAR + "_1", "DBA", "SQL"));
    Row company = new Row("CODIGO", "NOMBRE");
    company.setValueByName("CODIGO", 1);
    company.setValueByName("NOMBRE", "Nombre de su Empresa");
    app[0].dataModel = new AccountingParams(app[0].connection, company);
    return app[0];
  }

  static void close(FormTestApp app) throws Exception {
    if (app != null) app.connection.close();
    DemoCompany.close();
    cont = null;
  }

  /** Runs r on the event thread and waits for the events it posts. */
  static void onEdt(ThrowingRunnable r) throws Exception {
    Exception[] e = new Exception[1];
    EventQueue.invokeAndWait(() -> {
      try { r.run(); } catch (Exception x) { e[0] = x; }
    });
    for (int i = 0; i < 3; i++) EventQueue.invokeAndWait(() -> { });
    if (e[0] != null) throw e[0];
  }

  /** Starts the task on the event thread and waits until its thread ends: it shares the connection. */
  static void await(java.util.concurrent.Callable<DbTaskDialog> start) throws Exception {
    DbTaskDialog[] t = new DbTaskDialog[1];
    onEdt(() -> t[0] = start.call());
    for (int i = 0; i < 300 && t[0].closeFromWindow(); i++) Thread.sleep(100);
    onEdt(() -> { });
  }

  /** Text of the modal dialogs (error console, messages) closed since the last call. */
  static synchronized String dialogs() {
    String s = DIALOGS.toString();
    DIALOGS.setLength(0);
    return s;
  }

  static final StringBuilder DIALOGS = new StringBuilder();

  static {
    // Closes every modal dialog a step opens, keeping its text; search and change-key dialogs are
    // left to the tests that drive them.
    Thread t = new Thread(() -> {
      while (true) {
        try {
          Thread.sleep(100);
          for (java.awt.Window w : java.awt.Window.getWindows())
            if (w instanceof java.awt.Dialog && w.isShowing() && ((java.awt.Dialog) w).isModal()
                && !(w instanceof LookupDialog) && !(w instanceof ChangeKeyDialog) && !(w instanceof PreferencesDialog)
                && find((java.awt.Container) w, javax.swing.JFileChooser.class) == null) {
              synchronized (FormTestApp.class) { collect(w); }
              // A question is answered "Sí"; a message is closed.
              javax.swing.AbstractButton yes = find(w, "Sí");
              EventQueue.invokeLater(() -> { if (yes != null) yes.doClick(); else w.setVisible(false); });
            }
        } catch (Exception e) { }
      }
    });
    t.setDaemon(true);
    t.start();
  }

  static javax.swing.AbstractButton find(java.awt.Container c, String text) {
    for (java.awt.Component k : c.getComponents()) {
      if (k instanceof javax.swing.AbstractButton && text.equals(((javax.swing.AbstractButton) k).getText())) return (javax.swing.AbstractButton) k;
      if (k instanceof java.awt.Container) {
        javax.swing.AbstractButton b = find((java.awt.Container) k, text);
        if (b != null) return b;
      }
    }
    return null;
  }

  /** A file chooser is answered by the test that opens it. */
  static java.awt.Component find(java.awt.Container c, Class<?> type) {
    for (java.awt.Component k : c.getComponents()) {
      if (type.isInstance(k)) return k;
      if (k instanceof java.awt.Container && find((java.awt.Container) k, type) != null) return k;
    }
    return null;
  }

  static void collect(java.awt.Container c) {
    for (java.awt.Component k : c.getComponents()) {
      if (k instanceof javax.swing.text.JTextComponent) DIALOGS.append(((javax.swing.text.JTextComponent) k).getText()).append('\n');
      else if (k instanceof javax.swing.JLabel) DIALOGS.append(((javax.swing.JLabel) k).getText()).append('\n');
      if (k instanceof java.awt.Container) collect((java.awt.Container) k);
    }
  }

  interface ThrowingRunnable { void run() throws Exception; }
}
