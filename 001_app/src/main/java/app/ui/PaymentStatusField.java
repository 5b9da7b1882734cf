/*
 * Holds the payment status code and mirrors it on the form. The label reads Pendiente, Emitido or
 * Pagado for "0", "1" or "2", and the payment date is enabled only while the status is "2".
 */
package app.ui;

import lib.util.SimpleHolder;

class PaymentStatusField extends SimpleHolder {

   PaymentStatusField(final PaymentsForm _owner) {
      super();
      owner = _owner;
   }

   @Override
   public void set(final Object o) {
      super.set(o);
      if (o == null) {
         owner.statusLabel.setText("");
      }
      else if (o.equals("0")) {
         owner.statusLabel.setText("Pendiente");
      }
      else if (o.equals("1")) {
         owner.statusLabel.setText("Emitido");
      }
      else if (o.equals("2")) {
         owner.statusLabel.setText("Pagado");
      }
      else {
         owner.statusLabel.setText("?????????");
      }
      owner.setComponentEnabled(owner.paymentDateField, o != null && o.equals("2"));
   }

   final PaymentsForm owner;
}
