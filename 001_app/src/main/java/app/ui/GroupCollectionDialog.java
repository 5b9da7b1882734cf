/*
 * Dialog that collects the shared data for grouping the receipts selected in the pending dialog,
 * then calls the COBROS_AGRUPAR procedure. showCentered prefills the payment method and management
 * from the selections, keeping a value only when every selected receipt has the same one.
 * calculateTask passes the client, the selected total, each column of getValues in the order
 * applyForeignKeys added them, and the list of selected receipt codes. init resets the owner
 * grouping dialog's total and reloads its grid.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.Holder;
import lib.util.ValueEquality;
import lib.util.XArray;
import lib.util.XDate;

class GroupCollectionDialog extends DbDialog {
  final PendingGroupingDialog owner;

  // Información común
  private DateField documentDateField;    // Fecha del documento agrupado

  private DateField dueDateField;         // Fecha vencimiento
  private DateField startDateField;       // Fecha vencimiento Inicial
  private CodeTextField documentField;        // Documento para todos los cobros

  private CodeTextField paymentMethodField;
  private CodeTextField paymentMethodNameField;
  /**
   * Items map Caja to null and Banco, Cobrador and Reembolso to "B", "R" and "A", the same letters
   * ManagementTypeField labels.
   */
  ChoiceGroup managementTypeCombo;

  CodeTextField managementCodeField;
  CodeTextField managementNameField;
  private BoundCheckBox receivedCheckField;

  GroupCollectionDialog(PendingGroupingDialog app) {
    super(app.getSession(), "Agrupación de Cobros Pendientes");
    owner = app;
    // Información común
    this.documentDateField = new DateField();
    this.dueDateField = new DateField();
    this.startDateField = new DateField();
    this.documentField = new CodeTextField(20);
    this.paymentMethodField = new IntegerField(2);
    this.paymentMethodNameField = new CodeTextField(30);
    this.managementTypeCombo = new ChoiceGroup(false);
    this.managementCodeField = new IntegerField(app.year.getSummaryLevel());
    this.managementNameField = new CodeTextField(40);
    this.receivedCheckField = new BoundCheckBox("Recibido Cheque o Pagaré");

    // Configuración
    initLayout();
    applyForeignKeys();
    buildLayout();
  }

  private void initLayout() {
    managementTypeCombo.addItem("Caja", null);
    managementTypeCombo.addItem("Banco", "B");
    managementTypeCombo.addItem("Cobrador", "R");
    managementTypeCombo.addItem("Reembolso", "A");
    managementTypeCombo.addChangeListener(new ManagementChangeListener(this));
    // The code field starts disabled, matching the null Caja type that ManagementChangeListener
    // treats as needing no code.
    managementCodeField.setEnabled(false);
  }

  private void applyForeignKeys() {
    // Column order here is the argument order calculateTask sends to COBROS_AGRUPAR. The eight
    // columns, together with the client, the total and the code list, fill its eleven
    // placeholders, so reordering them shifts every later parameter.
    Row record = getValues();
    record.addColumn("FECHAVEN", dueDateField);
    record.addColumn("FECHAINI", startDateField);
    record.addColumn("DOCUMENTO", documentField);
    record.addColumn("FECHADOC", documentDateField);
    record.addColumn("FORMAPAGO", paymentMethodField);
    record.addColumn("GESTIPO", managementTypeCombo);
    record.addColumn("GESCODIGO", managementCodeField);
    record.addColumn("RECIBIDO", receivedCheckField);
    addKeyPair(paymentMethodField, paymentMethodNameField, "FORMASPAGO", "Forma Pago");

    Row record2 = new Row();
    record2.addColumn("TIPO", managementTypeCombo);
    record2.addColumn("CODIGO", managementCodeField);
    record2.addColumn("NOMBREF", managementNameField);
    addLinkedForeignKey("TIPO,CODIGO", record2, "CONTACTOS", "Gestión");
    showWarning("CODIGO", record2, "ContactosPorTipo");

    // Both dates default to today. The initial due date defaults to the due date field itself.
    addDefaultValue(dueDateField, new XDate());
    addDefaultValue(startDateField, dueDateField);
    addDefaultValue(documentDateField, new XDate());
    addDefaultValue(documentField, "Documento");

    addPending((Holder) paymentMethodField);
    addPending((Holder) managementTypeCombo);
    addPending((Holder) managementCodeField);

    // A non-null management type with no code fails with MissingFieldException for Gestión.
    showResultFor(managementCodeField, new ManagementValidator(this, this));
  }

  void buildLayout() {
    // Ventana
    GridFormPanel panel4 = new GridFormPanel();
    panel4.setBorder(new LabeledBorder());
    panel4.addLabeledRow("Fecha Vencimiento:", dueDateField);
    panel4.addLabeledRow("Vencimiento Inicial:", startDateField);
    panel4.addLabeledRow("", receivedCheckField);
    panel4.addLabeledRow("Documento:", documentField);
    panel4.addLabeledRow("Fecha Documento:", documentDateField);
    panel4.addLabeledPair("Forma Pago:", paymentMethodField, paymentMethodNameField);
    panel4.addLabeledRow("Tipo Gestión:", managementTypeCombo);
    panel4.addLabeledPair("Gestión:", managementCodeField, managementNameField);

    // Estructura
    getContentPane().add(panel4);
  }

  @Override
  public void showCentered() {
    try {
      // The first selection seeds the values. onLoad reaches this point only with at least two
      // selections, so index 0 exists.
      ArrayList selections = owner.grouping.receiptGrid.getSelections();
      Row record = (Row) selections.get(0);
      Object paymentMethod = record.getValueByName("FORMAPAGO");
      Object managementType = record.getValueByName("GESTIPO");
      Object managementCode = record.getValueByName("GESCODIGO");

      // The payment method survives only if every receipt matches, e.g. 3, 3, 5 gives null. Type
      // and code are compared as a pair, so B/7 and B/8 clear both.
      for (int n = 1; n < selections.size(); n++) {
        Row record2 = (Row) selections.get(n);

        if (!ValueEquality.equalValues(paymentMethod, record2.getValueByName("FORMAPAGO")))
          paymentMethod = null;

        if (!ValueEquality.equalValues(managementType, record2.getValueByName("GESTIPO")) ||
          !ValueEquality.equalValues(managementCode, record2.getValueByName("GESCODIGO"))) {
          managementType = null;
          managementCode = null;
        }
      }

      paymentMethodField.set(paymentMethod);
      managementTypeCombo.set(managementType);
      managementCodeField.set(managementCode);
      clearAll();
    }
    catch (SQLException e) {
      // A failure while prefilling is logged and the dialog is still shown.
      logError(e);
    }

    super.showCentered();
  }

  @Override
  public void init() throws SQLException {
    super.init();
    // After the base init, the pending dialog is zeroed and its grid is reloaded.
    owner.grouping.resetTotals();
  }

  @Override
  public void calculateTask() throws SQLException {
    ArrayList selections = owner.grouping.receiptGrid.getSelections();
    // Receipt CODIGO values are collected in selection order and sent as the last procedure
    // argument.
    XArray codes = new XArray(selections.size());

    for(Row record : (ArrayList<Row>) selections) {
      codes.add(record.getValueByName("CODIGO"));
    }

    PreparedStatement statement = getConnection().prepareStatement(
      "CALL COBROS_AGRUPAR (?,?,?,?,?,?,?,?,?,?,?)");

    try {
      int n = 1;
      // The first two arguments come from the pending dialog: the locked client and its displayed
      // total.
      statement.setObject(n++, owner.grouping.clientField.get());
      statement.setObject(n++, owner.grouping.totalField.get());

      Row record = getValues();

      for(int i=1; i<=record.getColumnCount(); i++) {
        statement.setObject(n++, record.getValue(i));
      }

      statement.setObject(n++, codes);
      statement.executeUpdate();
    }
    finally {
      // The statement is closed even when the procedure call throws.
      statement.close();
    }
  }
}
