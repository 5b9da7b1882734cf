/*
 * Builds the options dialog for the pending payments report and binds its fields to the column
 * names that PendingPaymentsReport.buildQuery and PendingPaymentsBand read. The constructor
 * creates every field first. It then sets initial states and registers the change listeners, lays
 * out the tabs and binds the fields, in that order, since each step uses fields made earlier. The
 * listeners get the panel itself and change its package-private fields. Subject type enables the
 * subject code and classification, management type enables the management code, and ordering
 * renames the totalize check box.
 */
package app.ui;

import java.sql.SQLException;

/**
 * Report options for pending payments.
 */
class PendingPaymentsOptionsPanel extends ReportFrame
{
  /**
   * Fields left package-private are read or changed by the change listeners of this panel.
   */
  ChoiceGroup subjectTypeCombo = new ChoiceGroup(false);
  CodeTextField subjectCodeField;
  CodeTextField subjectNameField;
  private DateField dateFrom;
  private DateField dateTo;
  ChoiceGroup orderCombo;
  BoundCheckBox totalizeButton;
  private CodeTextField paymentFormCode;
  private CodeTextField paymentFormName;
  private BoundCheckBox giroCheck;
  private BoundCheckBox reciboCheck;
  private BoundCheckBox reposicionCheck;
  private BoundCheckBox pagareCheck;
  private BoundCheckBox contadoCheck;
  ChoiceGroup managementTypeCombo;
  CodeTextField managementCode;
  CodeTextField managementName;
  private BoundCheckBox includeObservCheck;
  private BoundCheckBox includeSelectionCheck;
  TabbedPanel tabs;

  final PendingPaymentsReport report;

  /**
   * Creates a new <code>PendingPaymentsOptionsPanel</code>.
   */
  PendingPaymentsOptionsPanel(PendingPaymentsReport rpt)
  {
    super(rpt);
    report = rpt;

    // Subject and management codes use an IntegerField sized by the accounting summary level; the
    // payment form code uses two digits.
    subjectCodeField = new IntegerField(report.params.getSummaryLevel());
 
    subjectNameField = new CodeTextField(40);
    dateFrom = new DateField();
    dateTo = new DateField();
    orderCombo = new ChoiceGroup(false);
    // The initial label matches the first ordering choice; OrderingListener switches it to the
    // date label when the second is chosen.
    totalizeButton = new BoundCheckBox("Totalizar por Sujeto");

    paymentFormCode = new IntegerField(2);

    paymentFormName = new CodeTextField(30);
    giroCheck = new BoundCheckBox("Giro");
    reciboCheck = new BoundCheckBox("Recibo");
    reposicionCheck = new BoundCheckBox("Reposici\u00f3n");
    pagareCheck = new BoundCheckBox("Pagar\u00e9");
    contadoCheck = new BoundCheckBox("Contado");

    managementTypeCombo = new ChoiceGroup(false);
    managementCode = new IntegerField(report.params.getSummaryLevel());

    managementName = new CodeTextField(40);
    includeObservCheck = new BoundCheckBox("Incluir Observaciones");
    includeSelectionCheck = new BoundCheckBox("Incluir Selecci\u00f3n en Listado");
    tabs = new TabbedPanel();

    setResizable(true);
    syncBorder();
    applyLinks();
    bindFields();
  }


  private void syncBorder()
  {
    // The classification tab stays disabled until a subject type is chosen; PendingPaymentsSubjectTypeListener
    // enables it.
    tabs.setEnabled(false);

    // Tipo de Sujeto
    subjectTypeCombo.addItem("Proveedor", "P");
    subjectTypeCombo.addItem("Acreedor", "A");
    subjectTypeCombo.addChangeListener(new PendingPaymentsSubjectTypeListener(this));

    // Sujeto
    subjectCodeField.setEnabled(false);

    // Ordenacion
    orderCombo.finishInit();
    orderCombo.addItem("Sujeto", "C");
    orderCombo.addItem("Fecha", "F");
    orderCombo.addChangeListener(new OrderingListener(this));
 
    // Gestion
    managementTypeCombo.addItem("Caja", "#");
    managementTypeCombo.addItem("Banco", "B");
    managementTypeCombo.addChangeListener(new PendingPaymentsManagementTypeListener(this));
 
    managementCode.setEnabled(false);
  }

  /**
   * Places the filters and the report's destination chooser on the selection tab, and the report's
   * classification panel on a second tab.
   */
  private void applyLinks()
  {
    GridFormPanel selectionPanel = new GridFormPanel();
    selectionPanel.setBorder(new LabeledBorder());

    selectionPanel.addLabeledRow("Tipo Sujeto:", subjectTypeCombo);
    selectionPanel.addLabeledPair("Sujeto Pasivo:",
      subjectCodeField, subjectNameField);

    selectionPanel.addLabeledText("Vencimiento Inicio:",
      dateFrom, " Fin:");
    selectionPanel.addComponent(dateTo);
    selectionPanel.addVerticalSpace(4);
    selectionPanel.addLabeledPair("Forma de Pago:",
      paymentFormCode, paymentFormName);
    selectionPanel.addLabeledPair("Tipos:", giroCheck, reciboCheck);
    selectionPanel.addComponent(reposicionCheck);
    selectionPanel.addComponent(pagareCheck);
    selectionPanel.addComponent(contadoCheck);

    selectionPanel.addVerticalSpace(4);
    selectionPanel.addLabeledPair("Ordenaci\u00f3n por:",
      orderCombo, totalizeButton);
    selectionPanel.addVerticalSpace(4);

    selectionPanel.addLabeledRow("Tipo Gesti\u00f3n:", managementTypeCombo);
    selectionPanel.addLabeledPair("Gesti\u00f3n:",
      managementCode, managementName);

    selectionPanel.addLabeledRow("", includeObservCheck);
    selectionPanel.addLabeledRow("", includeSelectionCheck);
    selectionPanel.addLabeledRow("Destino:", report.buildDestinationChooser(true));
    tabs.addTab("Selecci\u00f3n", selectionPanel);
    tabs.addTab("Clasificaci\u00f3n Sujetos", report.subjectClassPanel);

    getContentPane().add(tabs);
  }

  /**
   * Binding names must match the names the report reads. FPAGT1 to FPAGT5 follow the check box
   * order Giro, Recibo, Reposición, Pagaré, Contado, and buildQuery turns each checked index i
   * into F.TIPO=i.
   */
  void bindFields()
  {
    Row data = getBindings();

    data.addColumn("CONTIP", subjectTypeCombo);
    data.addColumn("CONCOD", subjectCodeField);
    data.addColumn("FECHAINI", dateFrom);
    data.addColumn("FECHAFIN", dateTo);
    data.addColumn("FORMAPAGO", paymentFormCode);
    data.addColumn("FPAGT1", giroCheck);
    data.addColumn("FPAGT2", reciboCheck);
    data.addColumn("FPAGT3", reposicionCheck);
    data.addColumn("FPAGT4", pagareCheck);
    data.addColumn("FPAGT5", contadoCheck);
    data.addColumn("ORDENACION", orderCombo);
    data.addColumn("GESTIPO", managementTypeCombo);
    data.addColumn("GESCODIGO", managementCode);
    data.addColumn("CONNOM", subjectNameField);
    data.addColumn("FORMAPAGO_NOM", paymentFormName);

    data.addColumn("GESNOMBRE", managementName);
    data.addColumn("TOTALIZAR", totalizeButton);
    data.addColumn("OBSERV", includeObservCheck);
    data.addColumn("SELECCION", includeSelectionCheck);

    // Subject type and code together are checked against CONTACTOS, with the name shown in
    // subjectNameField; the management pair below is checked against the same table.
    Row contactRow = new Row();
    contactRow.addColumn("TIPO", subjectTypeCombo);
    contactRow.addColumn("CODIGO", subjectCodeField);
    contactRow.addColumn("NOMBREF", subjectNameField);

    addForeignKeyWithCheck("TIPO,CODIGO", contactRow, "CONTACTOS", "Sujeto Pasivo");
    showWarning("CODIGO", contactRow, "ContactosPorTipo");
    addUniqueKey(paymentFormCode, paymentFormName, "FORMASPAGO", "Forma de Pago");

    Row managementRow = new Row();
    managementRow.addColumn("TIPO", managementTypeCombo);
    managementRow.addColumn("CODIGO", managementCode);
    managementRow.addColumn("NOMBREF", managementName);

    addForeignKeyWithCheck("TIPO,CODIGO", managementRow, "CONTACTOS", "Gesti\u00f3n");
    showWarning("CODIGO", managementRow, "ContactosPorTipo");

    // Totalizing starts switched on.
    setValue(totalizeButton, Boolean.TRUE);
  }

  @Override
  public void clearForm() throws SQLException
  {
    // The classification panel is not among the bound fields, so it is cleared here after the
    // form.
    super.clearForm();
    report.subjectClassPanel.clear();
  }
}
