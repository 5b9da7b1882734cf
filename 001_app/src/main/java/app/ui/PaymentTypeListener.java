/*
 * Clears and disables the management code when Caja is chosen, and enables it for any other
 * management type.
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class PaymentTypeListener implements ChangeListener {

	final CollectionEditor parent;

	PaymentTypeListener(CollectionEditor parent) {
		this.parent = parent;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// Index 0 is Caja, the first item that CollectionEditor adds.
		if (parent.managementType.getSelectedIndex() == 0) {
			parent.managementCode.set((Object) null);
			parent.managementName.set((Object) null);
			parent.setComponentEnabled(parent.managementCode, false);
		}
		else
			parent.setComponentEnabled(parent.managementCode, true);
	}
}
