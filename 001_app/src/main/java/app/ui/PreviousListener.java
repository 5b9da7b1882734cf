/*
 * Action listener that makes its HelpWindow show the page before the current one in the page
 * index, if there is one.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PreviousListener implements ActionListener
{
	final HelpWindow helpWindow;

	PreviousListener(HelpWindow helpWindow) { this.helpWindow = helpWindow; }

	@Override
	public void actionPerformed(ActionEvent e) { helpWindow.showPreviousIndexPage(); }
}
