/*
 * Swing action, bound to ESC on the progress bar, that asks the owner form's window to close.
 */
package app.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CancelAction extends AbstractAction {

	CancelAction(DocumentForm owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.window().requestClose();
	}

	private DocumentForm owner;
}
