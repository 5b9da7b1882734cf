/*
 * Builds the filter dialog for the payments listing: a selection tab with subject, due-date,
 * status, payment-method, ordering, management, amount and three date-range filters, plus a second
 * tab that shows the report's classification list. The constructor creates every control, then
 * syncBorder fills the choice groups and attaches listeners, applyLinks lays the controls out, and
 * bindFields binds each control to a named column. PaymentsReport.buildQuery reads these same
 * names back from its parameter row. Listeners keep dependent state in step: the subject type
 * choice enables the code field and the tabs, and the ordering choice relabels the totalize check
 * box.
 */
package app.ui;

import java.sql.SQLException;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Fields left package-private are read by the listeners that receive this panel, such as
 * SubjectTypeListener and TotalizeToggleListener; the private ones are only touched inside this
 * class.
 */
class PaymentListPanel extends ReportFrame {

  ChoiceGroup subjectTypeBox = new ChoiceGroup(false);
  CodeTextField subjectCodeField;
  CodeTextField subjectNameField;
  private DateField dueFromField;
  private DateField dueToField;
  private BoundCheckBox pendingCheck;
  private BoundCheckBox issuedCheck;
  private BoundCheckBox paidCheck;
  ChoiceGroup orderBox;
  BoundCheckBox totalizeCheck;
  private CodeTextField payMethodField;
  private CodeTextField payMethodNameField;
  private BoundCheckBox draftCheck;
  private BoundCheckBox receiptCheck;
  private BoundCheckBox replacementCheck;
  private BoundCheckBox promissoryCheck;
  private BoundCheckBox cashCheck;
  ChoiceGroup managementTypeBox;
  CodeTextField managementCodeField;
  CodeTextField managementNameField;
  private DateField docFromField;
  private DateField docToField;
  private DateField payFromField;
  private DateField payToField;
  private DateField vatFromField;
  private DateField vatToField;
  private DecimalField amountFromField;
  private DecimalField amountToField;
  private BoundCheckBox includeNotesCheck;
  private BoundCheckBox includeSelectionCheck;
  TabbedPanel tabbedPane;
  /**
   * Gives the panel the accounting settings, the shared classification list and the destination
   * panel, all owned by the report.
   */
  final PaymentsReport report;

  /**
   * All fields must exist before syncBorder, applyLinks and bindFields run, because all
   * three use them.
   */
  PaymentListPanel(PaymentsReport report) {
    // subjectTypeBox is initialised at its declaration, which Java runs right after this super
    // call and before the assignments below.
    super(report);
    this.report = report;
    // The subject code field takes its size from the summary level of the accounting settings, the
    // same value used for the management code field below.
    subjectCodeField = new IntegerField(report.settings.getSummaryLevel());
    subjectNameField = new CodeTextField(40);
    dueFromField = new DateField();
    dueToField = new DateField();
    pendingCheck = new BoundCheckBox("Pendiente");
    issuedCheck = new BoundCheckBox("Emitido");
    paidCheck = new BoundCheckBox("Pagado");
    orderBox = new ChoiceGroup(false);
    totalizeCheck = new BoundCheckBox("Totalizar por Sujeto");
    payMethodField = new IntegerField(2);
    payMethodNameField = new CodeTextField(30);
    draftCheck = new BoundCheckBox("Giro");
    receiptCheck = new BoundCheckBox("Recibo");
    replacementCheck = new BoundCheckBox("Reposición");
    promissoryCheck = new BoundCheckBox("Pagaré");
    cashCheck = new BoundCheckBox("Contado");
    managementTypeBox = new ChoiceGroup(false);
    managementCodeField = new IntegerField(report.settings.getSummaryLevel());
    managementNameField = new CodeTextField(40);
    docFromField = new DateField();
    docToField = new DateField();
    payFromField = new DateField();
    payToField = new DateField();
    vatFromField = new DateField();
    vatToField = new DateField();
    amountFromField = new DecimalField(9, 2);
    amountToField = new DecimalField(9, 2);
    includeNotesCheck = new BoundCheckBox("Incluir Observaciones");
    includeSelectionCheck = new BoundCheckBox("Incluir Selección en Listado");
    tabbedPane = new TabbedPanel();
    setResizable(true);
    syncBorder();
    applyLinks();
    bindFields();
  }

  /**
   * Fills the three choice groups with their display labels and codes and attaches their
   * listeners. It leaves the tabs and both code fields disabled until a type is chosen.
   */
  private void syncBorder() {
    // No subject type is selected yet, so the tabs start disabled; SubjectTypeListener enables
    // them, and the subject code field, once a type is picked.
    tabbedPane.setEnabled(false);
    // The codes "P" and "A" are the values that buildQuery and SubjectTypeListener compare
    // against; only the labels are shown to the user.
    subjectTypeBox.addItem("Proveedor", "P");
    subjectTypeBox.addItem("Acreedor", "A");
    subjectTypeBox.addChangeListener(new SubjectTypeListener(this));
    subjectCodeField.setEnabled(false);
    orderBox.finishInit();
    // "C" and "F" are the only ordering codes buildQuery accepts, and any other value makes it
    // throw SQLException. "Sujeto" is added first, so it sits at index 0, which
    // TotalizeToggleListener relies on.
    orderBox.addItem("Sujeto", "C");
    orderBox.addItem("Fecha", "F");
    orderBox.addChangeListener(new TotalizeToggleListener(this));
    // With no management code entered, buildQuery turns "#" into a filter for payments without a
    // bank and "B" into a filter for payments with one.
    managementTypeBox.addItem("Caja", "#");
    managementTypeBox.addItem("Banco", "B");
    managementTypeBox.addChangeListener(new ManagementTypeListener(this));
    managementCodeField.setEnabled(false);
  }

  /**
   * Stacks the main form at the top, the three date-range panels in the centre and the report's
   * destination panel at the bottom of one pane. That pane becomes the first tab, and the report's
   * classification list becomes the second.
   */
  private void applyLinks() {
    // Inicializa panel principal.
    FormPanel panel = new FormPanel();
    panel.setBorder(new LabeledBorder());
    panel.addLabeledRow("Tipo Sujeto:", subjectTypeBox);
    panel.addLabeledPair("Sujeto Pasivo:", subjectCodeField, subjectNameField);
    panel.addLabeledText("Vencimiento Inicio:", dueFromField, " Fin:");
    panel.addComponent(dueToField);
    panel.addLabeledRow("Situación:", pendingCheck);
    panel.addComponent(issuedCheck);
    panel.addComponent(paidCheck);
    panel.addVerticalSpace(4);
    panel.addLabeledPair("Forma de Pago:", payMethodField, payMethodNameField);
    panel.addLabeledPair("Tipos:", draftCheck, receiptCheck);
    panel.addComponent(replacementCheck);
    panel.addComponent(promissoryCheck);
    panel.addComponent(cashCheck);
    panel.addVerticalSpace(4);
    panel.addLabeledPair("Ordenación por:", orderBox, totalizeCheck);
    panel.addVerticalSpace(4);
    panel.addLabeledRow("Tipo Gestión:", managementTypeBox);
    panel.addLabeledPair("Gestión:", managementCodeField, managementNameField);
    panel.addVerticalSpace(4);
    panel.addLabeledText("Importe Inicio:", amountFromField, " Fin:");
    panel.addComponent(amountToField);
    panel.addVerticalSpace(4);
    panel.addLabeledRow("", includeNotesCheck);
    panel.addLabeledRow("", includeSelectionCheck);
    // Inicializa inicio/final de fechas.
    FormPanel pnl11 = new FormPanel();
    pnl11.setBorder(new LabeledBorder("Fecha Documento"));
    pnl11.addLabeledRow("Inicio:", docFromField);
    pnl11.addLabeledRow("Fin:", docToField);
    FormPanel pnl21 = new FormPanel();
    pnl21.setBorder(new LabeledBorder("Fecha Pago"));
    pnl21.addLabeledRow("Inicio:", payFromField);
    pnl21.addLabeledRow("Fin:", payToField);
    FormPanel pnl31 = new FormPanel();
    pnl31.setBorder(new LabeledBorder("Fecha Registro IVA"));
    pnl31.addLabeledRow("Inicio:", vatFromField);
    pnl31.addLabeledRow("Fin:", vatToField);
    // Inicializa panel de fechas.
    StackPanel splitPanel = new StackPanel(false);
    splitPanel.add(pnl11, 1);
    splitPanel.add(pnl21, 1);
    splitPanel.add(pnl31, 1);
    // Inicializa contenido principal.
    JPanel contentPane = new JPanel(new BorderLayout());
    contentPane.add(panel, BorderLayout.NORTH);
    contentPane.add(splitPanel, BorderLayout.CENTER);
    contentPane.add(report.createDestinationPanel(true), BorderLayout.SOUTH);
    // Agrega todo al panel principal.
    tabbedPane.addTab("Selección", contentPane);
    // typeList belongs to the report rather than this panel; SubjectTypeListener switches its
    // source table, clearForm empties it, and buildQuery reads its items and selection.
    tabbedPane.addTab("Clasificación Sujetos", report.typeList);
    // Agrega todo al controlador de layout.
    getContentPane().add(tabbedPane);
  }

  /**
   * Binds each control to a column name in the form's bindings row and registers the lookups that
   * fill the name fields from their codes.
   */
  void bindFields() {
    // Agrega controles al formulario.
    Row record = getBindings();
    // Agrega datos de filtro al formulario.
    record.addColumn("CONTIP", subjectTypeBox);
    record.addColumn("CONCOD", subjectCodeField);
    record.addColumn("FVENINI", dueFromField);
    record.addColumn("FVENFIN", dueToField);
    record.addColumn("PENDIENTE", pendingCheck);
    record.addColumn("EMITIDO", issuedCheck);
    record.addColumn("PAGADO", paidCheck);
    record.addColumn("FORMAPAGO", payMethodField);
    record.addColumn("FPAGT1", draftCheck);
    record.addColumn("FPAGT2", receiptCheck);
    record.addColumn("FPAGT3", replacementCheck);
    record.addColumn("FPAGT4", promissoryCheck);
    record.addColumn("FPAGT5", cashCheck);
    record.addColumn("ORDENACION", orderBox);
    record.addColumn("GESTIPO", managementTypeBox);
    record.addColumn("GESCODIGO", managementCodeField);
    record.addColumn("FDOCINI", docFromField);
    record.addColumn("FDOCFIN", docToField);
    record.addColumn("FPAGINI", payFromField);
    record.addColumn("FPAGFIN", payToField);
    record.addColumn("FIVAINI", vatFromField);
    record.addColumn("FIVAFIN", vatToField);
    record.addColumn("IMPORTEINI", amountFromField);
    record.addColumn("IMPORTEFIN", amountToField);
    // Agrega datos auxiliares.
    record.addColumn("CONNOM", subjectNameField);
    record.addColumn("FORMAPAGO_NOM", payMethodNameField);
    record.addColumn("GESNOMBRE", managementNameField);
    record.addColumn("TOTALIZAR", totalizeCheck);
    record.addColumn("OBSERV", includeNotesCheck);
    record.addColumn("SELECCION", includeSelectionCheck);
    // Define referencias.
    Row lookupFields;
    // Maps the subject type, code and name controls onto the CONTACTOS columns TIPO, CODIGO and
    // NOMBREF, so the key "TIPO,CODIGO" needs both the type and the code to resolve a name.
    lookupFields = new Row();
    lookupFields.addColumn("TIPO", subjectTypeBox);
    lookupFields.addColumn("CODIGO", subjectCodeField);
    lookupFields.addColumn("NOMBREF", subjectNameField);
    addForeignKeyWithCheck("TIPO,CODIGO", lookupFields, "CONTACTOS", "Sujeto Pasivo");
    showWarning("CODIGO", lookupFields, "ContactosPorTipo");
    // The payment method is keyed by its code alone and fills its name field from FORMASPAGO.
    addUniqueKey(payMethodField, payMethodNameField, "FORMASPAGO", "Forma de Pago");
    // A fresh Row is built for the management lookup so its columns do not get added to the row
    // already handed over for the subject lookup.
    lookupFields = new Row();
    lookupFields.addColumn("TIPO", managementTypeBox);
    lookupFields.addColumn("CODIGO", managementCodeField);
    lookupFields.addColumn("NOMBREF", managementNameField);
    addForeignKeyWithCheck("TIPO,CODIGO", lookupFields, "CONTACTOS", "Gestión");
    showWarning("CODIGO", lookupFields, "ContactosPorTipo");
    // Asigna valores por omisión.
    addDefault(totalizeCheck, Boolean.TRUE);
  }

  @Override
  public void clearForm() throws SQLException {
    // Runs after the base reset, so each clear also empties the classification list.
    super.clearForm();
    report.typeList.clear();
  }
}
