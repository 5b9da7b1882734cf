/*
 * Keeps the payment bank in step with the management choice: index 0 (Caja) clears the bank code
 * and name and disables the bank field, while any other choice only enables it.
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class PaymentManagementListener implements ChangeListener {

   PaymentManagementListener(final PaymentsForm form) {
      owner = form;
   }

   @Override
   public void stateChanged(final ChangeEvent changeEvent) {
      if (owner.managementCombo.getSelectedIndex() == 0) {
         owner.bankField.set((Object) null);
         owner.bankAccountField.set((Object) null);
         owner.setComponentEnabled(owner.bankField, false);
      }
      else {
         owner.setComponentEnabled(owner.bankField, true);
      }
   }

   final PaymentsForm owner;
}
