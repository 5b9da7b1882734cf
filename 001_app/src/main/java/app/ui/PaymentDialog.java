/*
 * Dialog that carries out the payments selected in the parent's payment table through the
 * PAGOS_REALIZAR procedure. The gestión type (null for cash, B for bank) and the emission code (C,
 * P, D or null) drive everything. applyForeignKeys enables and clears the dependent fields.
 * commitTask fills the default concept and counterpart from CashParams and starts a
 * PaymentUpdateTask. The listener and check classes of this package call back into these
 * package-visible fields and methods. Each showCentered first runs clearAll, and calculateTask
 * sends the collected values and the payment codes to the database, possibly queuing a
 * domiciliation export afterwards.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;
import lib.util.XDate;

class PaymentDialog extends DbDialog {
  /**
   * Bound to FECHAPAG; applyForeignKeys copies its date into dueDate for C and P emissions.
   */
  DateField paymentDate = new DateField();
  /**
   * Null stands for cash (Caja) and B for bank, so null is a real choice and not an unset state.
   */
  ChoiceGroup gestionType = new ChoiceGroup(false);
  /**
   * Enabled only while a bank is chosen; GestionTypeListener switches it.
   */
  CodeTextField gestionCode;
  CodeTextField gestionName;
  /**
   * Holds C, P, D or null, where null means nothing is emitted.
   */
  ChoiceGroup emitType;
  DateField dueDate;
  CodeTextField series;
  CodeTextField checkNumber;
  private BoundCheckBox loadChequeButton;
  /**
   * Checked by clearAll only when accounting is enabled. While it is checked, or while an emission
   * is chosen, the concept and counterpart are required.
   */
  BoundCheckBox generateEntryCheck;
  private BoundCheckBox saveDomiciliationCheck;
  CodeTextField concept;
  private CodeTextField conceptName;
  /**
   * Also set from outside by AccountSelectionListener when the gestión lookup yields an account.
   */
  CodeTextField counterpart;
  private CodeTextField counterpartName;

  /**
   * Owning dialog; its panel supplies the selected payments, the default bindings and
   * clearRealization.
   */
  final PaymentsDialog parent;

  /**
   * All fields are created before the three setup steps, because initLayout registers listeners on
   * them, bindParameters binds them to columns and checks, and layoutPanel places them.
   */
  PaymentDialog(PaymentsDialog parent) {
    super(parent.getSession(), "Realización de Pagos");
    this.parent = parent;
    gestionCode = new IntegerField(parent.session.getSummaryLevel());
    gestionName = new CodeTextField(40);
    emitType = new ChoiceGroup(false);
    dueDate = new DateField();
    series = new CodeTextField(4, true);
    checkNumber = new IntegerField(8);
    loadChequeButton = new BoundCheckBox("Cargar Cheque / Pagaré");
    generateEntryCheck = new BoundCheckBox("Generar Asiento");
    saveDomiciliationCheck = new BoundCheckBox("Guardar Domiciliación en Disco");
    concept = new IntegerField(3);
    conceptName = new CodeTextField(15);
    counterpart = new TextFieldEnhancer(parent.session);
    counterpartName = new CodeTextField(36);
    initLayout();
    bindParameters();
    layoutPanel();
  }

  /**
   * The entry-generation listener exists only when accounting is enabled, matching layoutPanel,
   * which shows that check box only then.
   */
  private void initLayout() {
    // Cash is stored as null, so a null gestión type reads as Caja everywhere else.
    gestionType.addItem("Caja", (Object) null);
    gestionType.addItem("Banco", "B");
    gestionType.addChangeListener(new GestionTypeListener(this));
    // Stays locked until GestionTypeListener sees a bank choice.
    gestionCode.setEnabled(false);
    emitType.addItem("Cheque", "C");
    emitType.addItem("Pagaré", "P");
    emitType.addItem("Domiciliación", "D");
    emitType.addChangeListener(new EmitTypeListener(this));
    FormHelper.bindAction(paymentDate, new PaymentDateListener(this));
    if (AccountingParams.isEnabled())
      generateEntryCheck.addChangeListener(new PaymentGenerateEntryListener(this));
  }

  /**
   * Sets enabled state and clears values from the current type and emission code; commitTask sets
   * the defaults afterwards. Trace for bank with C: emission, series, number and load check are
   * enabled, due date and domiciliation save are disabled, and the payment date is copied into the
   * due date. With D, the due date, series and number are disabled and cleared, while load check
   * and domiciliation save stay enabled.
   */
  final void applyForeignKeys() {
    emitType.setEnabled(gestionType.get() != null);
    String emitCode = (String) emitType.get();
    dueDate.setEnabled("P".equals(emitCode));
    series.setEnabled("C".equals(emitCode) || "P".equals(emitCode));
    checkNumber.setEnabled("C".equals(emitCode) || "P".equals(emitCode));
    loadChequeButton.setEnabled(emitCode != null);
    // Unchecking before disabling keeps a save request from carrying over after the code leaves D,
    // since calculateTask reads isSelected.
    if ("D".equals(emitCode) == false)
      saveDomiciliationCheck.setSelected(false);
    saveDomiciliationCheck.setEnabled("D".equals(emitCode));
    if (emitCode == null || "D".equals(emitCode)) {
      dueDate.set((Object) null);
      series.set((Object) null);
      checkNumber.set((Object) null);
    } else {
      // C also gets the payment date as its due date even though the field is disabled, which
      // satisfies DueDateCheck; for P it is an editable starting value.
      dueDate.setDate(paymentDate.getDate());
      concept.setEnabled(true);
      counterpart.setEnabled(true);
    }
  }

  /**
   * Binds each field to a named column, wires the gestión and concept lookups, and attaches to
   * each field a check whose requirement depends on other fields.
   */
  private void bindParameters() {
    Row params = getValues();
    params.addColumn("FECHAPAG", paymentDate);
    params.addColumn("GESTIPO", gestionType);
    params.addColumn("GESCODIGO", gestionCode);
    params.addColumn("EMITIR", emitType);
    params.addColumn("FECHAVEN", dueDate);
    params.addColumn("SERIE", series);
    params.addColumn("NUMERO", checkNumber);
    params.addColumn("GENASIENTO", generateEntryCheck);
    params.addColumn("CONCEP", concept);
    params.addColumn("CONTRAP", counterpart);
    params.addColumn("DOMDISCO", saveDomiciliationCheck);
    // Receives the CUENTA value of the gestión lookup and turns it into the counterpart.
    AccountSelectionListener accountListener = new AccountSelectionListener(
        this);
    // TIPO and CODIGO, the key named in the next call, use the same fields as GESTIPO and
    // GESCODIGO.
    Row keys = new Row();
    keys.addColumn("TIPO", gestionType);
    keys.addColumn("CODIGO", gestionCode);
    keys.addColumn("NOMBREF", gestionName);
    keys.addColumn("CUENTA", accountListener);
    showErrorWithOption("TIPO,CODIGO", keys, "CONTACTOS", "Gestión");
    showWarning("CODIGO", keys, "ContactosPorTipo");
    addKeyPair(concept, conceptName, "CONCONT", "Concepto");
    // The counterpart account lookup is wired only when accounting is enabled, matching
    // layoutPanel, which lays out that row only then.
    if (AccountingParams.isEnabled())
      AccountSupport.replaceAccountInTable(this, counterpart,
          counterpartName, "Contrapartida");
    // Each check is bound to the field it reports on and reads other fields through this dialog;
    // for example, DueDateCheck reads emitType.
    showResultFor(paymentDate, new PaymentDateCheck(this, this));
    showResultFor(gestionCode, new BankRequiredCheck(this, this));
    showResultFor(dueDate, new DueDateCheck(this, this));
    showResultFor(series, new SeriesRequiredCheck(this, this));
    showResultFor(checkNumber, new FirstNumberCheck(this, this));
    showResultFor(concept, new ConceptRequiredCheck(this, this));
    showResultFor(counterpart, new CounterpartRequiredCheck(this, this));
  }

  /**
   * Form layout; the entry, concept and counterpart rows exist only when AccountingParams is enabled.
   */
  private void layoutPanel() {
    FormPanel form = new FormPanel();
    form.setBorder(new LabeledBorder());
    form.addLabeledRow("F. Realización:", paymentDate);
    form.addLabeledRow("Tipo Gestión:", gestionType);
    form.addLabeledPair("Gestión:", gestionCode, gestionName);
    form.addVerticalSpace(4);
    form.addLabeledRow("Emitir:", emitType);
    form.addLabeledRow("Vencimiento:", dueDate);
    form.addText(" Serie:");
    form.addComponent(series);
    form.addText(" Número:");
    form.addComponent(checkNumber);
    form.addText("del 1º");
    form.addLabeledRow("", loadChequeButton);
    form.addVerticalSpace(4);
    if (AccountingParams.isEnabled()) {
      form.addLabeledRow("", generateEntryCheck);
      form.addLabeledPair("Concepto:", concept, conceptName);
      form.addLabeledPair("Contrapartida:", counterpart, counterpartName);
      form.addVerticalSpace(4);
    }
    form.addLabeledRow("", saveDomiciliationCheck);
    getContentPane().add(form);
  }

  /**
   * Restores defaults: today as payment date, entry generation on when accounting is enabled, and
   * the parent's gestión if its bindings hold GESTIPO B, otherwise cash.
   */
  @Override
  public void clearAll() throws SQLException {
    super.clearAll();
    Row params = parent.panel.getBindings();
    paymentDate.set((Object) new XDate());
    if (AccountingParams.isEnabled())
      generateEntryCheck.setSelected(true);
    // Only a bank gestión is copied; any other value, null included, selects cash.
    if ("B".equals(params.getValueByName("GESTIPO"))) {
      gestionType.set(params.getValueByName("GESTIPO"));
      gestionCode.set(params.getValueByName("GESCODIGO"));
    } else {
      gestionType.set((Object) null);
    }
    // Both are called explicitly, so field states and defaults match the restored values even if
    // no change listener fired.
    applyForeignKeys();
    commitTask();
  }

  /**
   * Chooses the default concept and counterpart from CashParams, then starts a foreign-key
   * refresh. Bank with C sets the concept to getCheckPaymentAccount and keeps the counterpart;
   * cash sets the concept to getCashPaymentAccount and the counterpart to getCashAccount.
   */
  final void commitTask() throws SQLException {
    Object emitCode = emitType.get();
    if (generateEntryCheck.isSelected() || emitCode != null) {
      CashParams cashParams = parent.session.getCashParams();
      concept.setEnabled(true);
      counterpart.setEnabled(true);
      // Only cash sets the counterpart here; for a bank it comes from the gestión's account
      // through AccountSelectionListener.
      if (gestionType.get() == null) {
        concept.set(cashParams.getCashPaymentAccount());
        counterpart.set(cashParams.getCashAccount());
      } else if (emitCode == null) {
        concept.set(cashParams.getBankPaymentAccount());
      } else if (emitCode.equals("C")) {
        concept.set(cashParams.getCheckPaymentAccount());
      } else if (emitCode.equals("P") || emitCode.equals("D")) {
        concept.set(cashParams.getPaymentAccount());
      } else {
        // Reached only for an emission code other than null, C, P or D, none of which initLayout
        // offers.
        throw new AssertionError();
      }
    } else if (emitCode == null) {
      // With no entry to generate and no emission, the concept and counterpart are not needed, so
      // both are locked and emptied.
      concept.setEnabled(false);
      counterpart.setEnabled(false);
      concept.set((Object) null);
      counterpart.set((Object) null);
    }
    // Started after each branch above, so the lookups follow the values just set.
    new PaymentUpdateTask(this, this).execute();
  }

  /**
   * Each opening starts from the defaults of clearAll; if that fails, the error is logged and the
   * dialog still opens.
   */
  @Override
  public void showCentered() {
    try {
      // lets the handler below catch an undeclared SQLException
      if (false) {
        throw (SQLException) null;
      }
      clearAll();
    } catch (SQLException e) {
      logError(e);
    }
    super.showCentered();
  }

  @Override
  public void init() throws SQLException {
    super.init();
    parent.panel.clearRealization();
  }

  /**
   * Collects the CODIGO of each row selected in the parent's payment table and passes them as one
   * array, together with eleven other values, to PAGOS_REALIZAR. An empty selection sends an empty
   * array.
   */
  @Override
  public void calculateTask() throws SQLException {
    ArrayList list = parent.panel.paymentTable.getSelections();
    XArray order = new XArray(list.size());
    for (Row row : (ArrayList<Row>) list)
      order.add(row.getValueByName("CODIGO"));

    PreparedStatement statement = getConnection().prepareStatement(
        "CALL PAGOS_REALIZAR (?,?,?,?,?,?,?,?,?,?,?,?)");
    Object domiciliation;
    try {
      // The order must match the procedure's twelve placeholders: the literal PAGO comes first and
      // the payment codes last.
      int index = 1;
      statement.setObject(index++, "PAGO");
      statement.setObject(index++, gestionCode.get());
      statement.setObject(index++, paymentDate.get());
      statement.setObject(index++, emitType.get());
      statement.setObject(index++, dueDate.get());
      statement.setObject(index++, series.get());
      statement.setObject(index++, checkNumber.get());
      statement.setObject(index++, loadChequeButton.get());
      statement.setObject(index++, generateEntryCheck.get());
      statement.setObject(index++, concept.get());
      statement.setObject(index++, counterpart.get());
      statement.setObject(index++, order);
      ResultSet resultSet = statement.executeQuery();
      // Only the first result row is read; when there is no row, domiciliation stays null and the
      // export is skipped.
      domiciliation = resultSet.next() ? resultSet.getObject("DOMPAGO")
          : null;
      resultSet.close();
    } finally {
      // The statement is closed here even if executing or reading fails.
      statement.close();
    }

    // The export is queued only when the procedure returned a DOMPAGO code and the save box is
    // checked; the code travels as the CODIGO of a one-column row to DomPagosDisco.
    if (domiciliation != null && saveDomiciliationCheck.isSelected()) {
      Row row = new Row("CODIGO");
      row.setValueByName("CODIGO", domiciliation);
      getApp().runProcessLater("DomPagosDisco", row);
    }
  }
}
