package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Runs the form's menu hook (or its print hook) from the toolbar; errors roll back and are
 * reported, and the transaction is confirmed afterwards.
 */
class MenuHookListener implements ActionListener {
	MenuHookListener(DataForm form, boolean print) {
		this.form = form;
		this.print = print;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (print)
				form.printRecord();
			else
				form.showMenu();
		} catch (Throwable t) {
			form.cancelWith(t);
		} finally {
			form.commitTask();
		}
	}

	final DataForm form;
	final boolean print;
}
