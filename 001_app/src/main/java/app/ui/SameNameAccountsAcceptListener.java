/*
 * Accept handler: sets accepted before closing, so init() reports true once the dialog has closed.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SameNameAccountsAcceptListener implements ActionListener {
	final SameNameAccountsDialog owner;

	SameNameAccountsAcceptListener(SameNameAccountsDialog owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.accepted = true;
		owner.closeDialog();
	}
}
