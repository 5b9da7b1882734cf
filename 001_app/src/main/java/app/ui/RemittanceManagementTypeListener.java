/*
 * Change listener on the management type combo. It enables the code field only when a non-first,
 * non-null type is chosen. Otherwise it clears the code and name and disables the code field.
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class RemittanceManagementTypeListener implements ChangeListener {
	final RemittancePanel owner;

	RemittanceManagementTypeListener(RemittancePanel owner) {
		this.owner = owner;
	}

	@Override
	public void stateChanged(ChangeEvent evt) {
		if ((owner.managementTypeCombo.getSelectedIndex() != 0) && (owner.managementTypeCombo.get() != null)) {
			owner.managementCodeField.setEnabled(true);
		} else {
			owner.managementCodeField.set(null);
			owner.managementNameField.set(null);
			owner.managementCodeField.setEnabled(false);
		}
	}
}
