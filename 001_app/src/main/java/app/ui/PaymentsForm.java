/*
 * Edits one payment in the PAGOS table, adding the currency handling of its base class. The
 * constructor creates every field; initOptions then fills the choice groups and creates the status
 * and receipt-type holders. After that come the column bindings, lookups, checks and defaults.
 * Side rows bring in the subject's name, its default currency and payment method, and invoice and
 * receipt-book data keyed by the payment code. Status, bank and payment date stay in step through
 * PaymentStatusField, PaymentManagementListener and PaymentBankSync. buildLayout is called
 * separately, and showMenu offers to set a paid payment back to pending.
 */
package app.ui;

import java.sql.SQLException;

import java.awt.BorderLayout;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.DefaultFallbackHolder;
import lib.util.FallbackHolder;
import lib.util.Holder;
import lib.util.SimpleHolder;

class PaymentsForm extends CurrencyEditor {

   PaymentsForm(final PagosFrame _owner) {
      super(_owner, "PAGOS", "Pagos", 20, false);
      host = _owner;
      // Subject and bank code widths come from the summary level of host.empresa.
      subjectCodeField = new IntegerField(host.empresa.getSummaryLevel());
      subjectNameField = new CodeTextField(33);
      dueDateField = new DateField();
      statusLabel = new CodeTextField(10);
      paymentMethodCombo = new IntegerField(2);
      paymentMethodField = new CodeTextField(30);
      bankField = new IntegerField(host.empresa.getSummaryLevel());
      bankAccountField = new CodeTextField(33);
      documentField = new CodeTextField(20);
      amountField = new ForeignAmountField(this, 9, 2, true);
      documentDateField = new DateField();
      paymentDateField = new DateField();
      managementCombo = new ChoiceGroup(false);
      notesField = new MultiLineTextPanel();
      yearField = new IntegerField(4);
      seriesField = new CodeTextField(2);
      numberField = new IntegerField(6);
      receiptSeriesField = new CodeTextField(4);
      receiptNumberField = new IntegerField(8);
      setProcName("FRM_PAGOS");
      setPrintEnabled(true);
      setSearchEnabled(true);
      // initOptions must run here because it creates statusHolder and receiptTypeField, which stay
      // null until then and are bound to columns below; subjectTypeCombo already exists from its
      // declaration.
      initOptions();
      final Row record = getRecord();
      record.addColumn("CODIGO");
      record.addColumn("CONTIP", subjectTypeCombo);
      record.addColumn("CONCOD", subjectCodeField);
      record.addColumn("FECHAVEN", dueDateField);
      // rateField, currencyCode and currencyName are inherited from the base class.
      record.addColumn("CAMBIO", rateField);
      record.addColumn("IMPORTE", amountField);
      record.addColumn("SITUACION", statusHolder);
      record.addColumn("FORMAPAGO", paymentMethodCombo);
      record.addColumn("BANCO", bankField);
      record.addColumn("DOCUMENTO", documentField);
      record.addColumn("FECHADOC", documentDateField);
      record.addColumn("FECHAPAG", paymentDateField);
      record.addColumn("OBSERV", notesField);
      setKeyColumns("CODIGO");
      addTableLookup("CONTIP");
      addTableLookup("FECHAVEN");
      // A CONTACTOS row keyed by subject type and code fills subjectNameField, under the label
      // Sujeto Pasivo.
      final Row record2 = new Row();
      record2.addColumn("TIPO", subjectTypeCombo);
      record2.addColumn("CODIGO", subjectCodeField);
      record2.addColumn("NOMBREF", subjectNameField);
      showErrorWithOption("TIPO,CODIGO", record2, "CONTACTOS", "Sujeto Pasivo");
      addLinkedForeignKey("CODIGO", record2, "ContactosPorTipo", "CONCOD");
      // The same default lookup is registered for suppliers and for creditors, which are the two
      // subject types offered, "P" and "A".
      registerPaymentList("PROVEEDORES");
      registerPaymentList("ACREEDORES");
      // The subject and the document date drive the currency block (default 1, rate check).
      configure((Holder) subjectCodeField, (Holder) documentDateField);
      // paymentMethodCombo is an integer code field; it is checked against FORMASPAGO and paired
      // with its name field.
      addCheckedKeyPair(paymentMethodCombo, paymentMethodField, "FORMASPAGO", "Forma Pago");
      ContactFormWindow.addContactsByType(this, bankField, bankAccountField, "BANCOS", "Gesti\u00f3n");
      final Row record3 = new Row();
      // Both side rows take PAGO from the main record's CODIGO holder, so they are keyed by the
      // payment being edited.
      record3.addColumn("PAGO", getRecord().holderOf("CODIGO"));
      record3.addColumn("ANYO", yearField);
      record3.addColumn("SERIE", seriesField);
      record3.addColumn("NUMERO", numberField);
      // Invoice data (year, series and number) comes from PAGOSIVA.
      showError("PAGO", record3, "PAGOSIVA");
      final Row record4 = new Row();
      record4.addColumn("PAGO", getRecord().holderOf("CODIGO"));
      record4.addColumn("TIPO", receiptTypeField);
      record4.addColumn("SERIE", receiptSeriesField);
      record4.addColumn("NUMERO", receiptNumberField);
      // Receipt-book data (type, series and number) comes from PAGOSTAL; receiptTypeField shows
      // the type as a word.
      showError("PAGO", record4, "PAGOSTAL");
      addRequiredCheck(subjectCodeField, "Sujeto Pasivo");
      addRequiredCheck(dueDateField, "Fecha de Vencimiento");
      addRequiredCheck(documentField, "Documento");
      addRequiredCheck(amountField, "Importe Original");
      addRequiredCheck(paymentMethodCombo, "Forma de Pago");
      addRequiredCheck(documentDateField, "Fecha de Documento");
      // A new payment starts with status "0", shown as Pendiente, and an amount of zero.
      setDefaultValue((Holder) statusHolder, (Object) "0");
      setDefaultValue(amountField, BigDecimal.valueOf(0L));
      // Payment date, bank and status label start disabled. PaymentStatusField enables the date
      // for status "2", PaymentManagementListener enables the bank for Banco, and nothing here
      // enables the status label.
      setComponentEnabled(paymentDateField, false);
      setComponentEnabled(bankField, false);
      setComponentEnabled(statusLabel, false);
      addAfterAction(bankField, new PaymentBankSync(this, this, _owner));
   }

   private void registerPaymentList(final String s) {
      // For table s, a row keyed by subject type and code reads MONEDA and FORMAPAGO into fallback
      // holders wrapping currencyCode and paymentMethodCombo; key pairs then resolve their names
      // from MONEDAS and FORMASPAGO.
      final FallbackHolder fallbackHolder = new FallbackHolder(paymentMethodCombo);
      final FallbackHolder fallbackHolder2 = new FallbackHolder(currencyCode);
      final Row record = new Row();
      record.addColumn("TIPO", subjectTypeCombo);
      record.addColumn("CODIGO", subjectCodeField);
      record.addColumn("MONEDA", fallbackHolder2);
      record.addColumn("FORMAPAGO", new DefaultFallbackHolder(fallbackHolder));
      showError("TIPO,CODIGO", record, s);
      addKeyPair(fallbackHolder2, new FallbackHolder(currencyName), "MONEDAS");
      addKeyPair(fallbackHolder, new FallbackHolder(paymentMethodField), "FORMASPAGO");
   }

   private void initOptions() {
      subjectTypeCombo.finishInit();
      subjectTypeCombo.addItem("Proveedor", "P");
      subjectTypeCombo.addItem("Acreedor", "A");
      statusHolder = new PaymentStatusField(this);
      // Caja stores null and sits at index 0, the case PaymentManagementListener treats as no
      // bank.
      managementCombo.addItem("Caja", (Object) null);
      managementCombo.addItem("Banco", "B");
      managementCombo.addChangeListener(new PaymentManagementListener(this));
      receiptTypeField = new PaymentDocTypeField(this, 6);
   }

   /**
    * The constructor does not call this; the form's panels reach host's content pane only when
    * this method runs.
    */
   final void buildLayout() {
      // Registers amountField as the Enter-key target of documentDateField.
      UiHelper.addEnterFocusHandler(documentDateField, new JComponent[]{amountField});
      final FormPanel formPanel = new FormPanel();
      formPanel.setBorder(new LabeledBorder());
      formPanel.addLabeledRow("Tipo Sujeto:", subjectTypeCombo);
      formPanel.addLabeledPair("Sujeto Pasivo:", subjectCodeField, subjectNameField);
      formPanel.addLabeledRow("Vencimiento:", dueDateField);
      formPanel.addLabeledRow("Situaci\u00f3n:", statusLabel);
      formPanel.addText(" Fecha Pago:");
      formPanel.addComponent(paymentDateField);
      final FormPanel formPanel2 = new FormPanel();
      formPanel2.setBorder(new LabeledBorder());
      formPanel2.addTextRow("Documento:");
      formPanel2.addComponentRow(documentField);
      formPanel2.addTextRow("Fecha:");
      formPanel2.addComponentRow(documentDateField);
      final JPanel panel = new JPanel(new BorderLayout());
      panel.add(formPanel, "West");
      panel.add(formPanel2, "Center");
      final FormPanel formPanel3 = new FormPanel();
      formPanel3.setBorder(new LabeledBorder());
      formPanel3.addTextRow("Importe:");
      formPanel3.addComponentRow(amountField);
      final FormPanel formPanel4 = new FormPanel();
      formPanel4.setBorder(new LabeledBorder());
      formPanel4.addLabeledPair("Forma Pago:", paymentMethodCombo, paymentMethodField);
      formPanel4.addVerticalSpace(8);
      formPanel4.addLabeledRow("Tipo Gesti\u00f3n:", managementCombo);
      formPanel4.addLabeledPair("Gesti\u00f3n:", bankField, bankAccountField);
      final FormPanel formPanel5 = new FormPanel();
      formPanel5.setBorder(new LabeledBorder());
      formPanel5.addTextRow("Factura:");
      formPanel5.addComponentRow(yearField);
      formPanel5.addComponent(seriesField);
      formPanel5.addComponent(numberField);
      formPanel5.addTextRow("Talonario:");
      formPanel5.addComponentRow(receiptTypeField);
      formPanel5.addComponent(receiptSeriesField);
      formPanel5.addComponent(receiptNumberField);
      final JComponent buildPanel = buildPanel();
      final JPanel panel2 = new JPanel(new BorderLayout());
      panel2.add(new AlignedPanel(buildPanel, formPanel4, true), "West");
      panel2.add(formPanel3, "Center");
      final JPanel panel3 = new JPanel(new BorderLayout());
      panel3.add(new AlignedPanel(formPanel4, buildPanel, true), "West");
      panel3.add(formPanel5, "Center");
      final JPanel panel4 = new JPanel(new BorderLayout());
      panel4.add(panel2, "North");
      panel4.add(panel3, "Center");
      final TabbedPanel tabbedPanel = new TabbedPanel();
      tabbedPanel.addTab("Datos", panel4);
      tabbedPanel.addTab("Observaciones", notesField);
      final JPanel panel5 = new JPanel(new BorderLayout());
      panel5.add(panel, "North");
      panel5.add(tabbedPanel, "Center");
      host.getContentPane().add(panel5);
   }

   @Override
   public void showMenu() throws SQLException {
      // A reset happens only when the payment is paid ("2"), has no receipt-book type and the user
      // confirms; in every other case nothing changes.
      final Object value = statusHolder.get();
      if (value != null && value.equals("2") && receiptTypeField.get() == null && Dialogs.confirm(window(), "Atenci\u00f3n", "\u00bfDesea cambiar la situaci\u00f3n del pago actual a 'pendiente'?", "S\u00ed", "No", Dialogs.QUESTION)) {
         // The stored procedure runs and commits first. Setting status "0" then relabels the
         // payment Pendiente and disables the payment date; the date is cleared and the row in the
         // PAGOS search grid is reloaded.
         new ResetToPendingAction(this, this).execute();
         statusHolder.set("0");
         paymentDateField.set((Object) null);
         getApplication().getSearchDialog("PAGOS").grid.reloadAt(getRecord());
      }
   }

   /**
    * Frame that owns this form; it supplies empresa and the content pane used by buildLayout.
    */
   final PagosFrame host;

   private ChoiceGroup subjectTypeCombo = new ChoiceGroup(false);
   private CodeTextField     subjectCodeField;
   private CodeTextField     subjectNameField;
   private CodeTextField     dueDateField;
   /**
    * Display only: PaymentStatusField writes the status text into it.
    */
   CodeTextField             statusLabel;
   private CodeTextField     paymentMethodCombo;
   private CodeTextField     paymentMethodField;
   CodeTextField             bankField;
   CodeTextField             bankAccountField;
   private CodeTextField     documentField;
   private ForeignAmountField amountField;
   private DateField     documentDateField;
   DateField             paymentDateField;
   private SimpleHolder  statusHolder;
   ChoiceGroup        managementCombo;
   private MultiLineTextPanel notesField;
   private CodeTextField     yearField;
   private CodeTextField     seriesField;
   private CodeTextField     numberField;
   private CodeTextField     receiptTypeField;
   private CodeTextField     receiptSeriesField;
   private CodeTextField     receiptNumberField;
}
