/*
 * Reacts to changes of the type choice on the forecast form; leaving the second option empties the
 * bank code and name and disables the code field, so a cash run carries no bank criterion.
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ForecastParamsManagementListener implements ChangeListener {
   final ForecastParamsPanel owner;

   ForecastParamsManagementListener(ForecastParamsPanel owner) {
      this.owner = owner;
   }

   public void stateChanged(ChangeEvent event) {
      // Bank selection is only enabled for the "Banco" option
      if (this.owner.typeGroup.getSelectedIndex() == 1) {
         this.owner.bankField.setEnabled(true);
      } else {
         this.owner.bankField.set((Object)null);
         this.owner.bankNameField.set((Object)null);
         this.owner.bankField.setEnabled(false);
      }

   }
}
