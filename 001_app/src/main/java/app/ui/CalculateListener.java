/*
 * Toolbar query action that runs the frame's calculate step and prints any error instead of
 * letting it escape.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CalculateListener implements ActionListener {

	final RecordFrame form;

	CalculateListener(RecordFrame form) {
		this.form = form;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			form.calculate();
		} catch (Throwable t) {
			form.printError(t);
		}
	}

}
