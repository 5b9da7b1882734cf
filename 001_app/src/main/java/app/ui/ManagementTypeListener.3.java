package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ManagementTypeListener implements ChangeListener {

  final PaymentListPanel panel;

  ManagementTypeListener(PaymentListPanel panel) {
    this.panel = panel;
  }

  @Override
  public void stateChanged(ChangeEvent evt) {
    // Index 0 is "Caja". Cash has no bank code, so the code and name are cleared and locked.
    if (panel.managementTypeBox.getSelectedIndex() == 0
        || panel.managementTypeBox.get() == null) {
      panel.managementCodeField.set((Object) null);
      panel.managementNameField.set((Object) null);
      panel.managementCodeField.setEnabled(false);
    } else {
      panel.managementCodeField.setEnabled(true);
    }
  }
}
