/*
 * Action listener that passes every action event to its HelpWindow's goForward, which reopens the
 * head of the forward history.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ForwardListener implements ActionListener
{
	final HelpWindow helpWindow;

	ForwardListener(HelpWindow helpWindow) { this.helpWindow = helpWindow; }

	@Override
	public void actionPerformed(ActionEvent e) { helpWindow.goForward(); }
}
