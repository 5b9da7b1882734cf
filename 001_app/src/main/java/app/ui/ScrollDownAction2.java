package app.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ScrollDownAction2 extends AbstractAction {
	
	final PageView owner;
	
	ScrollDownAction2(PageView owner) {
		this.owner = owner;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// The bar clamps the value, so repeated presses stop at the bottom.
		owner.verticalBar.setValue(owner.verticalBar.getValue() + owner.verticalBar.getUnitIncrement());
	}
}
