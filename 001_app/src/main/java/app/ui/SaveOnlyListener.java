/*
 * Queries the controller with the form's record and runs the save task under a WaitOverlay; errors
 * go to cancelWith, and the overlay is always released.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SaveOnlyListener implements ActionListener {
	SaveOnlyListener(DataForm form) {
		this.form = form;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		WaitOverlay mutex = new WaitOverlay(form.getApplication());
		try {
			form.controller.query(form.record);
			form.saveTask();
		} catch (Throwable t) {
			form.cancelWith(t);
		} finally {
			mutex.release();
		}
	}

	final DataForm form;
}
