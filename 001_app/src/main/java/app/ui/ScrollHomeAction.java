/*
 * Key action that sets its scroll bar to value 0, which is the top of the vertical bar it is bound
 * to in HelpWindow.
 */
package app.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JScrollBar;

class ScrollHomeAction extends AbstractAction
{
	final JScrollBar scrollBar;
	final HelpWindow helpWindow;

	ScrollHomeAction(HelpWindow helpWindow, JScrollBar scrollBar) {
		this.helpWindow = helpWindow;
		this.scrollBar = scrollBar;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		scrollBar.setValue(0);
	}
}
