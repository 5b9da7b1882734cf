/*
 * Escape action: closes the dialog without touching accepted, which loadForName has reset to
 * false.
 */
package app.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SameNameAccountsCancelAction extends AbstractAction {
	final SameNameAccountsDialog owner;

	SameNameAccountsCancelAction(SameNameAccountsDialog owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.closeDialog();
	}
}
