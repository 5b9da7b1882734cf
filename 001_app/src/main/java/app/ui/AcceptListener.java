/*
 * Toolbar accept action: under a wait overlay, when the frame allows it, runs the foreign key
 * checks, the load hook and the commit. Any failure rolls back and is printed.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AcceptListener implements ActionListener {

	final RecordFrame form;

	AcceptListener(RecordFrame form) {
		this.form = form;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		WaitOverlay overlay = new WaitOverlay(form.getApp());
		try {
			if (form.canAccept()) {
				form.checkForeignKeys();
				form.load();
				form.commitTransaction();
			}
		} catch (Throwable cause) {
			form.cancelWith(cause);
		} finally {
			// The rollback in finally runs after every outcome; after a successful commit there is
			// nothing left to undo.
			form.rollbackTransaction();
			overlay.release();
		}
	}
}
