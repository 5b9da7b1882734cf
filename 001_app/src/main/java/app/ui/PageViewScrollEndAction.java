package app.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class PageViewScrollEndAction extends AbstractAction {
	
	final PageView owner;
	
	PageViewScrollEndAction(PageView owner) {
		this.owner = owner;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Clamped to the bar's maximum, so this reaches the bottom for any range.
		owner.verticalBar.setValue(owner.verticalBar.getMaximum());
	}
}
