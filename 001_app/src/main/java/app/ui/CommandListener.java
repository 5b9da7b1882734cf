/*
 * Toolbar help action that asks the application to show help for the command name given at
 * construction.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CommandListener implements ActionListener {

	final String command;
	final RecordFrame form;

	CommandListener(RecordFrame form, String command) {
		this.form = form;
		this.command = command;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		form.getApp().showHelp(command);
	}

}
