/*
 * Keeps the surcharge check box enabled only while the IVA box is selected.
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SurchargeToggleListener implements ChangeListener {
	final ClientList owner;
	final ClientEditor editor;

	SurchargeToggleListener(ClientEditor editor, ClientList owner) {
		this.editor = editor; this.owner = owner;
	}

	@Override
	public void stateChanged(ChangeEvent arg0) {
		boolean select = editor.ivaLabel.isSelected();
		editor.setComponentEnabled(editor.surcharge, select);
		// Clearing IVA also unchecks the surcharge, so a disabled box is never left ticked.
		if (select == false)
			editor.surcharge.setSelected(false);
	}
}
