/*
 * Toolbar menu action: runs the showMenu hook and commits, reporting any failure; a rollback
 * follows every outcome.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConfirmListener implements ActionListener {

	final RecordFrame form;

	ConfirmListener(RecordFrame form) {
		this.form = form;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			form.showMenu();
			form.commitTransaction();
		} catch (Throwable cause) {
			form.cancelWith(cause);
		} finally {
			form.rollbackTransaction();
		}
	}

}
