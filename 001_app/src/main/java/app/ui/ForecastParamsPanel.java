/*
 * Builds the parameter form for the payment forecast report: a forecast code and name, a date
 * range, a cash-or-bank choice and a bank code with its name. Each input is registered under the
 * column name the report reads, the code/name pair is tied to a forecast lookup, and the bank pair
 * to a contacts lookup. The constructor must create the bank fields and choice group before the
 * three setup steps run, since each step uses them.
 */
package app.ui;

class ForecastParamsPanel extends ReportFrame {
   final PaymentForecastWindow owner;
   private CodeTextField codeField = new IntegerField(6);
   private CodeTextField nameField = new CodeTextField(40);
   private CodeTextField dateFromField = new DateField();
   private CodeTextField dateToField = new DateField();
   CodeTextField bankField;
   CodeTextField bankNameField;
   ChoiceGroup typeGroup;

   ForecastParamsPanel(PaymentForecastWindow owner) {
      super(owner);
      this.owner = owner;
      // The bank code width follows the accounting settings' summary level, the same width the
      // printed report uses for the code.
      this.bankField = new IntegerField(owner.settings.getSummaryLevel());
      this.bankNameField = new CodeTextField(40);
      this.typeGroup = new ChoiceGroup(false);
      this.syncBorder();
      this.applyLinks();
      this.bindFields();
   }

   private void syncBorder() {
      this.typeGroup.addItem("Caja", "#");
      this.typeGroup.addItem("Banco", "B");
      this.typeGroup.addChangeListener(new ForecastParamsManagementListener(this));
      // Disabled from the start; the change listener enables it only when the second option is
      // chosen.
      this.bankField.setEnabled(false);
   }

   private void applyLinks() {
      Row panel = this.getBindings();
      panel.addColumn("CODIGO", this.codeField);
      panel.addColumn("NOMBRE", this.nameField);
      panel.addColumn("FECHAINI", this.dateFromField);
      panel.addColumn("FECHAFIN", this.dateToField);
      panel.addColumn("GESTIPO", this.typeGroup);
      panel.addColumn("BANCO", this.bankField);
      panel.addColumn("NOMBREF", this.bankNameField);
      this.addUniqueKey(this.codeField, this.nameField, "PAGOSPREV", "Previsión");
      ContactFormWindow.addContactsByType(this, this.bankField, this.bankNameField, "BANCOS", "Gestión");
   }

   void bindFields() {
      GridFormPanel panel = new GridFormPanel();
      panel.addLabeledPair("Previsión:", this.codeField, this.nameField);
      panel.addLabeledText("Fecha Inicio:", this.dateFromField, " Fin:");
      panel.addComponent(this.dateToField);
      panel.addVerticalSpace(4);
      panel.addLabeledRow("Tipo Gestión:", this.typeGroup);
      panel.addLabeledPair("Gestión:", this.bankField, this.bankNameField);
      panel.addVerticalSpace(4);
      panel.addLabeledRow("Destino:", this.owner.buildDestinationChooser(true));
      this.getContentPane().add(panel);
   }
}
