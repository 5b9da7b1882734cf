/*
 * Keeps the management code in step with the management type combo. Index 0 (Caja) or no value
 * clears the code and name and disables the code field. Any other type only enables it, so
 * switching between Banco, Cobrador and Reembolso leaves an entered code in place.
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ReceivablesFilterManagementTypeListener implements ChangeListener {

  final ReceivablesFilterDialog dialog;

  ReceivablesFilterManagementTypeListener(final ReceivablesFilterDialog receivablesFilterDialog0) {
    dialog = receivablesFilterDialog0;
  }

  @Override
  public void stateChanged(final ChangeEvent e) {
    if (dialog.managementTypeCombo.getSelectedIndex() == 0 ||
        dialog.managementTypeCombo.get() == null) {
      dialog.managementCode.set((Object) null);
      dialog.managementName.set((Object) null);
      dialog.managementCode.setEnabled(false);
    } else {
      dialog.managementCode.setEnabled(true);
    }
  }

}

//end of ReceivablesFilterManagementTypeListener.java
