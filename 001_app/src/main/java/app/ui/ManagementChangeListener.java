/*
 * Keeps the group dialog's management code in step with its type. The null Caja type clears the
 * code and name and disables the code field, while any other type enables it.
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ManagementChangeListener implements ChangeListener {
  final GroupCollectionDialog owner;

  ManagementChangeListener(GroupCollectionDialog app) {
    owner = app;
  }

  @Override
  public void stateChanged(ChangeEvent e) {
    if (owner.managementTypeCombo.get() == null) {
      owner.managementCodeField.set(null);
      owner.managementNameField.set(null);
      owner.managementCodeField.setEnabled(false);
    }
    else {
      owner.managementCodeField.setEnabled(true);
    }
  }
}
