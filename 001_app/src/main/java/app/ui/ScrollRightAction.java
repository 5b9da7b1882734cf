/*
 * Key action that moves its scroll bar forward by one unit increment, which HelpWindow sets to 30.
 * The bar's model keeps the value within range, so it stops at the right edge.
 */
package app.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JScrollBar;

class ScrollRightAction extends AbstractAction
{
	final JScrollBar scrollBar;
	final HelpWindow helpWindow;

	ScrollRightAction(HelpWindow helpWindow, JScrollBar scrollBar) {
		this.helpWindow = helpWindow;
		this.scrollBar = scrollBar;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		scrollBar.setValue(scrollBar.getValue() + scrollBar.getUnitIncrement());
	}
}
