package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChangeKeyListener implements ActionListener {
	ChangeKeyListener(DataForm form) {
		this.form = form;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Takes no WaitOverlay; commitTask runs even when moving fails.
		try {
			form.changeKey();
			form.refreshControls();
			// The refresh puts a numbered form in edit mode: a master leaves it.
			form.leaveEditModeAsMaster();
		} catch (Throwable t) {
			form.cancelWith(t);
		} finally {
			form.commitTask();
		}
	}

	final DataForm form;
}
