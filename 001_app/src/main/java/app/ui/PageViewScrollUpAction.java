/*
 * Scrolls the page view up by one vertical unit increment (30); JScrollBar clamps the value at 0.
 */
package app.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class PageViewScrollUpAction extends AbstractAction {
	
	final PageView owner;
	
	PageViewScrollUpAction(PageView owner) {
		this.owner = owner;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		owner.verticalBar.setValue(owner.verticalBar.getValue() - owner.verticalBar.getUnitIncrement());
	}
}
