package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CloseListener implements ActionListener {
	CloseListener(DataForm form) {
		this.form = form;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Takes no WaitOverlay; commitTask runs even when closing fails, after cancelWith has rolled the work back.
		try {
			form.closeForm();
			form.refreshControls();
		} catch (Throwable t) {
			form.cancelWith(t);
		} finally {
			form.commitTask();
		}
	}

	final DataForm form;
}
