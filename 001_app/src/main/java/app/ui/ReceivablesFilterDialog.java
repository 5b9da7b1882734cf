/*
 * Builds the filter form for the collections report and records each choice under a column name
 * that the report pages read back. The constructor creates every input, then syncBorder fills the
 * two combos and attaches their listeners, applyLinks lays the inputs out in a two-tab window, and
 * bindFields binds each input into the dialog's bindings record. ReceivablesRowSource and
 * ReceivablesTotalsReport later read names such as OBSERV, TOTALIZAR, ORDENACION and SELECCION
 * from that record. Changing the ordering combo relabels the totalize checkbox. Changing the
 * management type combo enables or clears the management code field.
 */
package app.ui;

import java.sql.SQLException;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Filter form for the collections report. Each input is bound in bindFields to a named
 * column of the dialog record, and the report pages read the filter back by those names.
 */
class ReceivablesFilterDialog extends ReportFrame {

  /**
   * Used beyond the constructor for its owner's summary level, its destination panel and its
   * clientTypes panel, which is shown as the second tab and cleared in clearForm.
   */
  final CollectionsReport report;

  private CodeTextField    clientCode;
  private CodeTextField    clientName;
  private CodeTextField    representativeCode;
  private CodeTextField    representativeName;
  private DateField    dueFrom;
  private DateField    dueTo;
  private BoundCheckBox     statusPending;
  private BoundCheckBox     statusUnpaid;
  private BoundCheckBox     statusRemitted;
  private BoundCheckBox     statusPaid;
  /**
   * Package-private, like totalizeByClient and the management fields, because TotalLabelListener
   * and ReceivablesFilterManagementTypeListener read and change them.
   */
  ChoiceGroup orderCombo;
  BoundCheckBox     totalizeByClient;
  private CodeTextField    paymentFormCode;
  private CodeTextField    paymentFormName;
  private BoundCheckBox     typeGiro;
  private BoundCheckBox     typeReceipt;
  private BoundCheckBox     typeReposicion;
  private BoundCheckBox     typePromissory;
  private BoundCheckBox     typeCash;
  ChoiceGroup managementTypeCombo;
  CodeTextField    managementCode;
  CodeTextField    managementName;
  private DateField    docFrom;
  private DateField    docTo;
  private DateField    paymentFrom;
  private DateField    paymentTo;
  private DateField    vatFrom;
  private DateField    vatTo;
  private DecimalField amountFrom;
  private DecimalField amountTo;
  private BoundCheckBox     includeNotes;
  private BoundCheckBox     includeSelectionInListing;

  /**
   * Order matters. The combos get their items and listeners before layout, and every field exists
   * before bindFields binds it.
   */
  ReceivablesFilterDialog(final CollectionsReport report0) {
    super(report0);
    report = report0;

    // The client, representative and management code fields all take
    // report.owner.getSummaryLevel() as their size argument. ReceivablesTotalsReport.buildColumns
    // uses the same value for the printed client column. The payment form code uses a fixed 2
    // instead.
    clientCode = new IntegerField(report.owner.getSummaryLevel());
    clientName = new CodeTextField(40);
    representativeCode = new IntegerField(report.owner.getSummaryLevel());
    representativeName = new CodeTextField(40);
    dueFrom = new DateField();
    dueTo = new DateField();
    statusPending = new BoundCheckBox("Pendiente");
    statusUnpaid = new BoundCheckBox("Impagado");
    statusRemitted = new BoundCheckBox("Remesado");
    statusPaid = new BoundCheckBox("Pagado");
    orderCombo = new ChoiceGroup(false);
    totalizeByClient = new BoundCheckBox("Totalizar por Cliente");
    paymentFormCode = new IntegerField(2);
    paymentFormName = new CodeTextField(30);
    typeGiro = new BoundCheckBox("Giro");
    typeReceipt = new BoundCheckBox("Recibo");
    typeReposicion = new BoundCheckBox("Reposición");
    typePromissory = new BoundCheckBox("Pagaré");
    typeCash = new BoundCheckBox("Contado");
    managementTypeCombo = new ChoiceGroup(false);
    managementCode = new IntegerField(report.owner.getSummaryLevel());
    managementName = new CodeTextField(40);
    docFrom = new DateField();
    docTo = new DateField();
    paymentFrom = new DateField();
    paymentTo = new DateField();
    vatFrom = new DateField();
    vatTo = new DateField();
    // DecimalField(9,2) matches the DecimalFormatter(9,2) that ReceivablesTotalsReport uses to
    // print these bounds in the selection listing.
    amountFrom = new DecimalField(9,2);
    amountTo = new DecimalField(9,2);
    includeNotes = new BoundCheckBox("Incluir Observaciones");
    includeSelectionInListing = new BoundCheckBox("Incluir Selección en Listado");
    setResizable(true);
    // syncBorder must run before applyLinks and bindFields, because both combos need their items
    // before they are laid out and bound.
    syncBorder();
    applyLinks();
    bindFields();
  }

  /**
   * Fills both combos and wires their listeners. The order of items is part of the contract:
   * TotalLabelListener treats index 0 as "Cliente", and the codes "C" and "F" are the only
   * ORDENACION values that ReceivablesTotalsReport accepts before it throws AssertionError.
   */
  private void syncBorder() {
    orderCombo.finishInit();
    orderCombo.addItem("Cliente","C");
    orderCombo.addItem("Fecha","F");
    orderCombo.addChangeListener(new TotalLabelListener(this));
    // Index 0 ("Caja") is the type that takes no code in ReceivablesFilterManagementTypeListener. The four codes
    // must match the mapping in ReceivablesTotalsReport.buildSelectionLines, which throws
    // AssertionError on anything else.
    managementTypeCombo.addItem("Caja","#");
    managementTypeCombo.addItem("Banco","B");
    managementTypeCombo.addItem("Cobrador","R");
    managementTypeCombo.addItem("Reembolso","A");
    managementTypeCombo.addChangeListener(new ReceivablesFilterManagementTypeListener(this));
    // Starts disabled, which matches what ReceivablesFilterManagementTypeListener sets for Caja or
    // no selection. The listener enables it only for the other three types.
    managementCode.setEnabled(false);
  }

  /**
   * Assembles the first tab. The main form goes north, the three date-range panels go in the
   * centre, each added to the StackPanel with weight 1, and the report's destination panel goes
   * south.
   */
  private void applyLinks() {
    FormPanel formPanel0 = new FormPanel();
    formPanel0.setBorder(new LabeledBorder());
    formPanel0.addLabeledPair("Cliente:",clientCode,clientName);
    formPanel0.addLabeledPair("Representante:",representativeCode,representativeName);
    formPanel0.addVerticalSpace(4);
    formPanel0.addLabeledText("Vencimiento Inicio:",dueFrom," Fin:");
    formPanel0.addComponent(dueTo);
    formPanel0.addLabeledRow("Situación:",statusPending);
    formPanel0.addComponent(statusUnpaid);
    formPanel0.addComponent(statusRemitted);
    formPanel0.addComponent(statusPaid);
    formPanel0.addVerticalSpace(4);
    formPanel0.addLabeledPair("Forma de Pago:",paymentFormCode,paymentFormName);
    formPanel0.addLabeledRow("Tipos:",typeGiro);
    formPanel0.addComponent(typeReceipt);
    formPanel0.addComponent(typeReposicion);
    formPanel0.addComponent(typePromissory);
    formPanel0.addComponent(typeCash);
    formPanel0.addVerticalSpace(4);
    formPanel0.addLabeledPair("Ordenación por:",orderCombo,totalizeByClient);
    formPanel0.addLabeledRow("Tipo Gestión:",managementTypeCombo);
    formPanel0.addLabeledPair("Gestión:",managementCode,managementName);
    formPanel0.addVerticalSpace(4);
    formPanel0.addLabeledText("Importe Inicio:",amountFrom," Fin:");
    formPanel0.addComponent(amountTo);
    formPanel0.addVerticalSpace(4);
    formPanel0.addLabeledRow("",includeNotes);
    formPanel0.addLabeledRow("",includeSelectionInListing);

    FormPanel formPanel1 = new FormPanel();
    formPanel1.setBorder(new LabeledBorder("Fecha Documento"));
    formPanel1.addLabeledRow("Inicio:",docFrom);
    formPanel1.addLabeledRow("Fin:",docTo);

    FormPanel formPanel2 = new FormPanel();
    formPanel2.setBorder(new LabeledBorder("Fecha Pago"));
    formPanel2.addLabeledRow("Inicio:",paymentFrom);
    formPanel2.addLabeledRow("Fin:",paymentTo);

    FormPanel formPanel3 = new FormPanel();
    formPanel3.setBorder(new LabeledBorder("Fecha Registro IVA"));
    formPanel3.addLabeledRow("Inicio:",vatFrom);
    formPanel3.addLabeledRow("Fin:",vatTo);

    StackPanel splitPanel = new StackPanel(false);
    splitPanel.add(formPanel1,1);
    splitPanel.add(formPanel2,1);
    splitPanel.add(formPanel3,1);

    JPanel jPanel = new JPanel(new BorderLayout());
    jPanel.add(formPanel0,BorderLayout.NORTH);
    jPanel.add(splitPanel,BorderLayout.CENTER);
    jPanel.add(report.createDestinationPanel(true),BorderLayout.SOUTH);

    TabbedPanel tabbedPanel = new TabbedPanel();
    tabbedPanel.addTab("Selección",jPanel);
    // The second tab is the report's client type panel; clearForm() clears it together with
    // this form.
    tabbedPanel.addTab("Clasificación Clientes",report.clientTypes);
    getContentPane().add(tabbedPanel);
  }

  /**
   * Column names here are the keys the report code reads. For example, ReceivablesTotalsReport
   * prints CLIENTE together with CLIENTE_NOM. Renaming one means changing every reader. The name
   * fields are bound as well, so that the selection listing can print a name next to each code.
   */
  void bindFields() {
    Row symTab = getBindings();
    symTab.addColumn("CLIENTE",clientCode);
    symTab.addColumn("REPRESENTANTE",representativeCode);
    symTab.addColumn("FVENINI",dueFrom);
    symTab.addColumn("FVENFIN",dueTo);
    symTab.addColumn("PENDIENTE",statusPending);
    symTab.addColumn("IMPAGADO",statusUnpaid);
    symTab.addColumn("REMESADO",statusRemitted);
    symTab.addColumn("PAGADO",statusPaid);
    symTab.addColumn("FORMAPAGO",paymentFormCode);
    symTab.addColumn("FPAGT1",typeGiro);
    symTab.addColumn("FPAGT2",typeReceipt);
    symTab.addColumn("FPAGT3",typeReposicion);
    symTab.addColumn("FPAGT4",typePromissory);
    symTab.addColumn("FPAGT5",typeCash);
    symTab.addColumn("ORDENACION",orderCombo);
    symTab.addColumn("GESTIPO",managementTypeCombo);
    symTab.addColumn("GESCODIGO",managementCode);
    symTab.addColumn("FDOCINI",docFrom);
    symTab.addColumn("FDOCFIN",docTo);
    symTab.addColumn("FPAGINI",paymentFrom);
    symTab.addColumn("FPAGFIN",paymentTo);
    symTab.addColumn("FIVAINI",vatFrom);
    symTab.addColumn("FIVAFIN",vatTo);
    symTab.addColumn("IMPORTEINI",amountFrom);
    symTab.addColumn("IMPORTEFIN",amountTo);
    symTab.addColumn("CLIENTE_NOM",clientName);
    symTab.addColumn("REPRESENTANTE_NOM",representativeName);
    symTab.addColumn("FORMAPAGO_NOM",paymentFormName);
    symTab.addColumn("GESNOMBRE",managementName);
    symTab.addColumn("TOTALIZAR",totalizeByClient);
    symTab.addColumn("OBSERV",includeNotes);
    symTab.addColumn("SELECCION",includeSelectionInListing);

    // Each call pairs a code field with its name field against the named table: CLIENTES and
    // REPRESENTANTES go through ContactFormWindow, and FORMASPAGO through addUniqueKey.
    ContactFormWindow.addContactsByType(this,clientCode,clientName,"CLIENTES","Cliente");
    ContactFormWindow.addContactsByType(this,representativeCode,representativeName,"REPRESENTANTES","Representante");
    addUniqueKey(paymentFormCode,paymentFormName,"FORMASPAGO","Forma de Pago");

    // The management key is composite, made of the type combo plus the code field. It therefore
    // gets its own Row whose column names (TIPO, CODIGO, NOMBREF) follow the CONTACTOS lookup
    // rather than the GESTIPO and GESCODIGO bindings above.
    Row symTab2 = new Row();
    symTab2.addColumn("TIPO",managementTypeCombo);
    symTab2.addColumn("CODIGO",managementCode);
    symTab2.addColumn("NOMBREF",managementName);
    addForeignKeyWithCheck("TIPO,CODIGO",symTab2,"CONTACTOS","Gestión");
    showWarning("CODIGO",symTab2,"ContactosPorTipo");
    // The totalize checkbox starts ticked, so a new filter totals by the current ordering unless
    // the user clears it.
    addDefault(totalizeByClient, Boolean.TRUE);
  }

  @Override
  public void clearForm() throws SQLException {
    super.clearForm();
    report.clientTypes.clear();
  }

}

//end of ReceivablesFilterDialog.java
