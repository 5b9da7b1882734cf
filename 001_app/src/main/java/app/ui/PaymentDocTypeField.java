/*
 * Shows a receipt-book type code as a word: "C" as Cheque, "P" as Pagaré, null as empty text and
 * any other value as question marks.
 */
package app.ui;

class PaymentDocTypeField extends CodeTextField {

   PaymentDocTypeField(final PaymentsForm form, final int n) {
      super(n);
      this.owner = form;
   }

   @Override
   public void set(final Object o) {
      if (o == null) {
         setText("");
      }
      else if (o.equals("C")) {
         setText("Cheque");
      }
      else if (o.equals("P")) {
         setText("Pagar\u00e9");
      }
      else {
         setText("??????");
      }
   }

   final PaymentsForm owner;
}
