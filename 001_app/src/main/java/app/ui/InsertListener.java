package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Starts a new record under a WaitOverlay. It returns early when the form cannot be cleared;
 * otherwise it inserts, refreshes the controls and focuses the first field.
 */
class InsertListener implements ActionListener {
	InsertListener(DataForm form) {
		this.form = form;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		WaitOverlay mutex = new WaitOverlay(form.getApplication());
		try {
			if (!form.canClear())
				return;
			form.insertRecord();
			form.refreshControls();
			form.focusFirst();
		} catch (Throwable t) {
			form.cancelWith(t);
		} finally {
			mutex.release();
		}
	}

	final DataForm form;
}
