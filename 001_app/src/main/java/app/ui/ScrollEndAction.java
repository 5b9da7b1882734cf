package app.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JScrollBar;

/**
 * End key handler for the vertical bar.
 */
class ScrollEndAction extends AbstractAction
{
	final JScrollBar scrollBar;
	final HelpWindow helpWindow;

	ScrollEndAction(HelpWindow helpWindow, JScrollBar scrollBar) {
		this.helpWindow = helpWindow;
		this.scrollBar = scrollBar;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		// The model clamps values above its maximum minus the extent, so this reaches the end
		// for any content height.
		scrollBar.setValue(scrollBar.getMaximum());
	}
}
