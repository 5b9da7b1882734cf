package app.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ScrollEndAction2 extends AbstractAction {
	
	final PageView owner;
	
	ScrollEndAction2(PageView owner) {
		this.owner = owner;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Clamped to the bar's maximum, so this reaches the bottom for any range.
		owner.verticalBar.setValue(owner.verticalBar.getMaximum());
	}
}
