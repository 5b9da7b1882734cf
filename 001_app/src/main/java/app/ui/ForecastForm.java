/*
 * Edits a payment forecast in PAGOSPREV: description, periodicity, period, amount per period,
 * start and end dates, an optional bank and notes. The constructor first creates the fields and
 * fills the two choice groups. It then binds each field to a column with its checks and follow-up
 * actions, and finally lays everything out in the list dialog's content pane. Bank state is kept
 * in step both ways: ForecastManagementListener clears and disables the bank when Caja is chosen,
 * and ForecastBankSync picks Banco or Caja depending on whether a bank is set.
 */
package app.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

class ForecastForm extends DataForm {

   ForecastForm(final ForecastListDialog _owner) {
      super(_owner, "PAGOSPREV", "Previsiones de Pagos");
      dialog = _owner;
      codeField = new IntegerField(6);
      descriptionField = new CodeTextField(40);
      name2Field = new CodeTextField(40);
      periodField = new IntegerField(4);
      periodAmountField = new DecimalField(9, 2);
      startDateField = new DateField();
      endDateField = new DateField();
      // The bank code width comes from dialog.model, so the model must be set before this
      // constructor runs.
      bankField = new IntegerField(dialog.model.getSummaryLevel());
      bankAccountField = new CodeTextField(40);
      periodicityCombo = new ChoiceGroup(false);
      managementCombo = new ChoiceGroup(false);
      notesField = new MultiLineTextPanel();
      initManagementCombos();
      buildFields();
      buildLayout();
   }

   private void initManagementCombos() {
      periodicityCombo.finishInit();
      periodicityCombo.addItem("Mensual", "M");
      periodicityCombo.addItem("Anual", "A");
      periodicityCombo.addItem("D\u00edas", "D");
      // Caja stores null and sits at index 0, which is the index ForecastManagementListener tests
      // for.
      managementCombo.addItem("Caja", (Object) null);
      managementCombo.addItem("Banco", "B");
      managementCombo.addChangeListener(new ForecastManagementListener(this));
   }

   private void buildFields() {
      final Row record = getRecord();
      record.addColumn("CODIGO", codeField);
      record.addColumn("NOMBRE", descriptionField);
      record.addColumn("NOMBRE2", name2Field);
      record.addColumn("TIPO", periodicityCombo);
      record.addColumn("PERIODO", periodField);
      record.addColumn("IMPORTE", periodAmountField);
      record.addColumn("FECHAINI", startDateField);
      record.addColumn("FECHAFIN", endDateField);
      record.addColumn("BANCO", bankField);
      record.addColumn("OBSERV", notesField);
      setKeyColumns("CODIGO");
      addTableLookup("CODIGO,NOMBRE,FECHAFIN");
      // Pairs bankField with bankAccountField for contacts of type BANCOS, under the label
      // Gestión.
      ContactFormWindow.addContactsByType(this, bankField, bankAccountField, "BANCOS", "Gesti\u00f3n");
      addRequiredCheck(descriptionField, "Descripci\u00f3n");
      addRequiredCheck(periodField, "Periodo");
      addDefaultValue(periodAmountField, AppConstants.CERO);
      addAfterAction(bankField, new ForecastBankSync(this, this));
      // PeriodValidator runs for the period field and PeriodEndDateAction for the end date field:
      // a period of 0 is accepted only for days, and a period of 0 makes the end date equal the
      // start date.
      showResultFor(periodField, new PeriodValidator(this, this));
      showResultFor(endDateField, new PeriodEndDateAction(this, this));
      addRequiredCheck(startDateField, "Fecha Inicio");
      addRequiredCheck(endDateField, "Fecha Fin");
      // Bank entry starts disabled; ForecastManagementListener enables it when Banco is selected.
      setComponentEnabled(bankField, false);
   }

   private void buildLayout() {
      final FormPanel formPanel = new FormPanel();
      formPanel.setBorder(new LabeledBorder());
      formPanel.addLabeledRow("C\u00f3digo:", codeField);
      formPanel.addLabeledRow("Descripci\u00f3n:", descriptionField);
      formPanel.addLabeledRow("'' :", name2Field);
      final FormPanel formPanel2 = new FormPanel();
      formPanel2.setBorder(new LabeledBorder());
      formPanel2.addLabeledRow("Periodicidad:", periodicityCombo);
      formPanel2.addVerticalSpace(4);
      formPanel2.addLabeledRow("Periodo:", periodField);
      formPanel2.addLabeledRow("Importe Periodo:", periodAmountField);
      formPanel2.addLabeledText("Fecha Inicio:", startDateField, " Fin:");
      formPanel2.addComponent(endDateField);
      formPanel2.addVerticalSpace(4);
      formPanel2.addLabeledRow("Tipo Gesti\u00f3n:", managementCombo);
      formPanel2.addLabeledPair("Gesti\u00f3n:", bankField, bankAccountField);
      final TabbedPanel tabbedPanel = new TabbedPanel();
      tabbedPanel.addTab("Datos", formPanel2);
      tabbedPanel.addTab("Observaciones", notesField);
      final JPanel panel = new JPanel(new BorderLayout());
      panel.add(formPanel, "North");
      panel.add(tabbedPanel, "Center");
      dialog.getContentPane().add(panel);
   }

   final ForecastListDialog dialog;

   private CodeTextField codeField;
   private CodeTextField descriptionField;
   private CodeTextField name2Field;
   CodeTextField periodField;
   private CodeTextField periodAmountField;
   CodeTextField startDateField;
   CodeTextField endDateField;
   CodeTextField bankField;
   CodeTextField bankAccountField;
   ChoiceGroup periodicityCombo;
   ChoiceGroup managementCombo;
   private MultiLineTextPanel notesField;
}
