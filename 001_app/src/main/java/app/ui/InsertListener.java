package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class InsertListener implements ActionListener {
	InsertListener(DataForm form) {
		this.form = form;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		WaitOverlay mutex = new WaitOverlay(form.getAppContext());
		try {
			// Returns early without inserting when the form cannot be saved; the finally block
			// still releases the lock.
			if (!form.canSave())
				return;
			form.insertRecord();
			form.refreshAfterInsert();
			form.finishInsert();
		} catch (Throwable t) {
			form.showError(t);
		} finally {
			mutex.release();
		}
	}

	final DataForm form;
}
