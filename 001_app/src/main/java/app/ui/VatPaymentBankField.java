/*
 * Integer bank-code field. After storing each value, it sets the payments form's managementCode
 * text to Caja when the value is null and to Banco otherwise.
 */
package app.ui;

class VatPaymentBankField extends IntegerField {

   final SupportedVatForm owner;
   final VatPaymentsForm paymentsForm;


   VatPaymentBankField(VatPaymentsForm owner, int maxLen, SupportedVatForm form) {
      super(maxLen);
      paymentsForm = owner;
      this.owner = form;
   }


   @Override
   public void set(Object newValue) {
      super.set(newValue);
      if (newValue == null) {
         paymentsForm.managementCode.setText("Caja");
      } else {
         paymentsForm.managementCode.setText("Banco");
      }
   }

}
