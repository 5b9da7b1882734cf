/*
 * Read-only child grid of PAGOSIVA rows for the current input-VAT invoice, keyed by year, series,
 * number and payment and linked to the owner's detail form. For the selected row it shows the
 * payment date and bank from PAGOS, the bank's name from BANCOS, and a Caja/Banco label. Insert,
 * delete, save and search are switched off. showMenu opens the PAGOS form on the selected payment.
 */
package app.ui;

import javax.swing.JComponent;

class VatPaymentsForm extends TableLookupForm {

   private CodeTextField paymentDate = new DateField();
   CodeTextField managementCode = new CodeTextField(5);
   private CodeTextField bankField;
   private CodeTextField bankName = new CodeTextField(37);
   final SupportedVatForm owner;


   VatPaymentsForm(SupportedVatForm owner) {
      super(owner, "PAGOSIVA", "Pagos");
      this.owner = owner;
      setReadOnly(true);
      // Created here rather than as a field initializer because it needs this form and the
      // company's summary level. managementCode, which its set() writes, is already initialised by
      // then.
      bankField = new VatPaymentBankField(this, owner.company.getSummaryLevel(), owner);
      Row saveArgs = getRecord();
      saveArgs.addColumn("ANYO");
      saveArgs.addColumn("SERIE");
      saveArgs.addColumn("NUMERO");
      saveArgs.addColumn("PAGO");
      setKeyColumns("ANYO,SERIE,NUMERO,PAGO");
      linkParent(owner.detailPanel);
      Row paymentArgs = new Row();
      // CODIGO uses the same holder as this record's PAGO column, so the payment code the record
      // holds decides which PAGOS row supplies the date and bank.
      paymentArgs.addColumn("CODIGO", getRecord().holderOf("PAGO"));
      paymentArgs.addColumn("FECHAPAG", paymentDate);
      paymentArgs.addColumn("BANCO", bankField);
      showError("CODIGO", paymentArgs, "PAGOS");
      ContactFormWindow.addContacts(this, bankField, bankName, "BANCOS");
      // Display only. The text comes from VatPaymentBankField.
      setComponentEnabled(managementCode, false);
      setInsertAction(false);
      setDeleteAction(false);
      setSaveAction(false);
      setSearchEnabled(false);

      BrowsePanel grid = getTable();
      grid.addFilter("PAGO", "CODIGO", "PAGOS");
      grid.addBooleanField("PAGOS.FECHAVEN", "Vencimiento", "ANYO,SERIE,NUMERO,PAGO");
      grid.addChoiceField("PAGOS.DOCUMENTO", "Documento", 20);
      // The raw SITUACION column feeds PaymentStatusFormatter, which turns the codes into status
      // words.
      grid.addColumn("PAGOS.SITUACION");
      grid.addLookupField("Situación", 9, new PaymentStatusFormatter(this, owner));
      grid.addField("PAGOS.FORMAPAGO", "", 2);
      grid.addFilter("PAGOS.FORMAPAGO", "CODIGO", "FORMASPAGO");
      grid.addWideField("FORMASPAGO.NOMBRE", "Forma de Pago", 22);
      grid.addRangeField("PAGOS.IMPORTE", "Importe", 9, 2);
   }


   final JComponent buildPanel() {
      FormPanel paymentForm = new FormPanel();
      paymentForm.setBorder(new LabeledBorder());

      paymentForm.addLabeledField("Gestión:", managementCode);
      paymentForm.addComponent(bankField);
      paymentForm.addComponent(bankName);
      paymentForm.addText("  Fecha Pago:");
      paymentForm.addComponent(paymentDate);

      StackPanel splitPane = new StackPanel(true);
      splitPane.add(getTable(), 1);
      splitPane.add(paymentForm);
      return splitPane;
   }


   @Override
   public void showMenu() {
      // Does nothing while the record has no payment code. Otherwise it passes that code as CODIGO
      // to the PAGOS form.
      if (!getRecord().isNullByName("PAGO")) {
         Row defaultPayment = new Row("CODIGO");
         defaultPayment.setValueByName("CODIGO", getRecord().getValueByName("PAGO"));
         getApplication().runForm("PAGOS", defaultPayment);
      }
   }

}
