/*
 * Action listener that passes every action event to its HelpWindow's goBack, which reopens the
 * head of the back history.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BackListener implements ActionListener
{
	final HelpWindow helpWindow;

	BackListener(HelpWindow helpWindow) { this.helpWindow = helpWindow; }

	@Override
	public void actionPerformed(ActionEvent e) { helpWindow.goBack(); }
}
