/*
 * Scrolls the page view left by one horizontal unit increment (30); JScrollBar clamps the value at
 * 0.
 */
package app.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class PageViewScrollLeftAction extends AbstractAction {
	
	final PageView owner;
	
	PageViewScrollLeftAction(PageView owner) {
		this.owner = owner;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		owner.horizontalBar.setValue(owner.horizontalBar.getValue() - owner.horizontalBar.getUnitIncrement());
	}
}
