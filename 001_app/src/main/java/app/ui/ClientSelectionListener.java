/*
 * Lets the management code be entered only for a real management type: Caja (index 0) or no choice
 * clears code and name and disables the code field, and any other type enables it.
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ClientSelectionListener implements ChangeListener {

	final CollectionPanel owner;

	ClientSelectionListener(CollectionPanel owner) {
		this.owner = owner;
	}

	@Override
	public void stateChanged(ChangeEvent ev2) {

		if (owner.managementTypeCombo.getSelectedIndex() == 0 ||
			owner.managementTypeCombo.get() == null) {

			owner.managementCodeField.set(null);
			owner.managementNameField.set(null);
			owner.managementCodeField.setEnabled(false);

		} else
			owner.managementCodeField.setEnabled(true);
	}
}
