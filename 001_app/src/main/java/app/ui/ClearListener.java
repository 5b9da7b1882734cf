/*
 * Toolbar clear action: after a confirmation, clears the form under a wait overlay, prints errors
 * and always releases the overlay.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ClearListener implements ActionListener {

	final RecordFrame form;

	ClearListener(RecordFrame form) {
		this.form = form;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		WaitOverlay overlay = new WaitOverlay(form.getApp());
		try {
			if (form.confirmClear()) form.clearForm();
		} catch (Throwable t) {
			form.printError(t);
		} finally {
			overlay.release();
		}
	}

}
