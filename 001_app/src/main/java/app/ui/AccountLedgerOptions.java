/*
 * Builds the options dialog for an account ledger extract. The constructor creates every input
 * field, then registerParameters binds each field to a named parameter in the frame's binding row
 * and sets defaults, and buildLayout arranges the fields in two tabs. Both methods read the
 * fields, so they must run after the fields are created. IndividualAccountsListener reads
 * selectIndividualAccounts, startAccount, endAccount and tabs directly to swap between the account
 * range and the twelve individual selectors.
 */
package app.ui;

import javax.swing.JComponent;

import lib.util.Holder;
import lib.util.XDate;

class AccountLedgerOptions extends ReportFrame {

  /**
   * The statement report that owns this dialog. Its own owner supplies the movement level and
   * selected period, and it supplies the title and the destination panel.
   */
  final AccountExtractReport owner;

  CodeTextField startAccount;
  CodeTextField startAccountName;
  CodeTextField endAccount;
  CodeTextField endAccountName;
  CodeTextField[] accountSelectors;
  CodeTextField[] accountNames;
  DateField startDate, endDate;
  BoundCheckBox includeCounterpart;
  BoundCheckBox selectIndividualAccounts;
  BoundCheckBox separatePagesByAccount;
  BoundCheckBox includeNotes;
  BoundCheckBox includeZeroBalance;
  BoundCheckBox includeImputations;
  BoundCheckBox consolidateGroup;
  TabbedPanel tabs;

  CodeTextField title = new CodeTextField(40);
  DateField reportDate = new DateField();
  IntegerField startPage = new IntegerField(5);
  IntegerField leftMargin = new IntegerField(3);

  AccountLedgerOptions(AccountExtractReport statement) {
    super(statement);
    owner = statement;

    // The range fields are built from the owner's movement level, and the report's counterpart
    // column uses the same value.
    startAccount = new ZeroPaddedField(owner.owner.getMovementLevel());
    startAccountName = new CodeTextField(40);
    endAccount = new ZeroPaddedField(owner.owner.getMovementLevel());
    endAccountName = new CodeTextField(40);
    accountSelectors = new CodeTextField[12];
    // accountNames is sized from accountSelectors so each selector at index i pairs with the name
    // field at the same index.
    accountNames = new CodeTextField[accountSelectors.length];
    startDate = new DateField();
    endDate = new DateField();
    includeCounterpart = new BoundCheckBox("Incluir contrapartida");
    selectIndividualAccounts = new BoundCheckBox("Seleccionar cuentas individuales");
    separatePagesByAccount = new BoundCheckBox("Separar páginas por cuenta");
    includeNotes = new BoundCheckBox("Incluir observaciones apuntes");
    includeZeroBalance = new BoundCheckBox("Incluir cuentas con saldo 0");
    includeImputations = new BoundCheckBox("Incluir imputaciones");
    consolidateGroup = new BoundCheckBox("Consolidar empresas del grupo");
    tabs = new TabbedPanel();
    for (int i = 0; i < accountSelectors.length; ++i) {
      accountSelectors[i] = new TextFieldEnhancer(statement.owner);
      accountNames[i] = new CodeTextField(40);
    }
    registerParameters();
    buildLayout();
  }

  /**
   * Binds each field under the parameter name the report reads back, such as CONTRAP, CONSOLIDAR
   * and FECHAINI, then adds account lookups and defaults.
   */
  void registerParameters() {
    Row row = getBindings();
    row.addColumn("SELCUENTAS", selectIndividualAccounts);
    row.addColumn("CUENTAINI", startAccount);
    row.addColumn("CUENTAFIN", endAccount);
    row.addColumn("FECHAINI", startDate);
    row.addColumn("FECHAFIN", endDate);
    row.addColumn("CONTRAP", includeCounterpart);
    row.addColumn("SPAGCUE", separatePagesByAccount);
    row.addColumn("OBSERV", includeNotes);
    row.addColumn("SALDOCERO", includeZeroBalance);
    row.addColumn("IMPUTACION", includeImputations);
    row.addColumn("CONSOLIDAR", consolidateGroup);
    row.addColumn("TITULO", title);
    row.addColumn("FECHAINF", reportDate);
    row.addColumn("PAGINI", startPage);
    row.addColumn("MARGENIZQ", leftMargin);
    // With twelve selectors this binds CUENTA0 through CUENTA11.
    for (int i = 0; i < accountSelectors.length; ++i)
      row.addColumn("CUENTA" + i, accountSelectors[i]);
    // Start and end account codes are each tied to their name field through the "CUENTAS" key.
    addUniqueKey(startAccount, startAccountName, "CUENTAS");
    addUniqueKey(endAccount, endAccountName, "CUENTAS");
    for (int i = 0; i < accountSelectors.length; ++i)
      AccountSupport.replaceAccountRemote(this, accountSelectors[i], accountNames[i], null);
    // The title defaults to the owning report's own title.
    addDefault((Holder) title, (Object) owner.getTitle());
    addDefault(reportDate, new XDate());
    addDefault(startPage, 1);
    addDefault(leftMargin, owner.owner.getSelectedPeriod());
    // Counterpart and zero-balance accounts start checked, and every other checkbox has no default
    // here.
    addDefault(includeCounterpart, Boolean.TRUE);
    addDefault(includeZeroBalance, Boolean.TRUE);
  }

  /**
   * The single variable fp is reassigned to each new FormPanel, so each group of calls below
   * configures the panel that was just created.
   */
  void buildLayout() {
    FormPanel fp;

    FormPanel panelAccounts = fp = new FormPanel();
    fp.setBorder(new LabeledBorder("Cuentas"));
    fp.addLabeledPair("Inicio:", startAccount, startAccountName);
    fp.addLabeledPair("Fin:", endAccount, endAccountName);

    FormPanel panelTimes = fp = new FormPanel();
    fp.setBorder(new LabeledBorder("Fechas"));
    fp.addLabeledRow("Inicio:", startDate);
    fp.addLabeledRow("Fin:", endDate);

    FormPanel panelOptions = fp = new FormPanel();
    fp.setBorder(new LabeledBorder());
    fp.addComponentRow(includeCounterpart);
    fp.addComponentRow(separatePagesByAccount);
    fp.addComponentRow(includeNotes);
    fp.addComponentRow(includeZeroBalance);
    fp.addComponentRow(includeImputations);
    fp.addComponentRow(consolidateGroup);

    FormPanel panelPageOptions = fp = new FormPanel();
    fp.setBorder(new LabeledBorder("Opciones Página"));
    fp.addLabeledRow("Título:", title);
    fp.addLabeledText("Fecha:", reportDate, "  Página Inicio:");
    fp.addComponent(startPage);
    fp.addLabeledText("Margen:", leftMargin, "milímetros a la izquierda");

    // The report tab combines the account range, a column of dates above options, the page options
    // and the owner's destination panel.
    StackPanel stackv = new StackPanel(false);
    stackv.add(panelTimes);
    stackv.add(panelOptions, 1);
    StackPanel prinpan = new StackPanel(true);
    prinpan.add(panelAccounts);
    prinpan.add(stackv);
    prinpan.add(panelPageOptions);
    prinpan.add(owner.createDestinationPanel(true), 1);

    // The second tab lists the twelve selector and name pairs, one labelled row per index.
    FormPanel panelAccountSels = fp = new FormPanel();
    fp.setBorder(new LabeledBorder());
    for (int i = 0; i < accountSelectors.length; ++i)
      fp.addLabeledPair("  >>  ", accountSelectors[i], accountNames[i]);
    tabs.addTab("Informe", prinpan);
    tabs.addTab("Selección Cuentas", panelAccountSels);
    // Tab 1 stays disabled until selectIndividualAccounts is checked. IndividualAccountsListener
    // toggles it by this same index, so the tab order must not change.
    tabs.setEnabledAt(1, false);
    StackPanel stackpage = new StackPanel(true);
    stackpage.add(selectIndividualAccounts);
    stackpage.add(tabs, 1);
    getContentPane().add(stackpage);
    // The listener is added only after the tabs exist, because it enables and selects tab index 1.
    selectIndividualAccounts.addChangeListener(new IndividualAccountsListener(this));

    // The last account selector is given startDate as its target in UiHelper's Enter focus
    // handler.
    UiHelper.addEnterFocusHandler(
      accountSelectors[accountSelectors.length - 1], new JComponent[]{startDate});
  }
}
