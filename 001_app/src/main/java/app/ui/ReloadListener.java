package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ReloadListener implements ActionListener {
	ReloadListener(DataForm form) {
		this.form = form;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Takes no WaitOverlay; commitTask runs even when the reload fails.
		try {
			form.reloadFromDb();
			form.refreshControls();
		} catch (Throwable t) {
			form.cancelWith(t);
		} finally {
			form.commitTask();
		}
	}

	final DataForm form;
}
