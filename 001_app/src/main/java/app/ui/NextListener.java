/*
 * Action listener that makes its HelpWindow show the page after the current one in the page index.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NextListener implements ActionListener
{
	final HelpWindow helpWindow;

	NextListener(HelpWindow helpWindow) { this.helpWindow = helpWindow; }

	@Override
	public void actionPerformed(ActionEvent e) { helpWindow.showNextIndexPage(); }
}
