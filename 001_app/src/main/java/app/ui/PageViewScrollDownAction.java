/*
 * Scrolls the page view down by one vertical unit increment (30); JScrollBar clamps the value at
 * the end of its range.
 */
package app.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class PageViewScrollDownAction extends AbstractAction {
	
	final PageView owner;
	
	PageViewScrollDownAction(PageView owner) {
		this.owner = owner;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		owner.verticalBar.setValue(owner.verticalBar.getValue() + owner.verticalBar.getUnitIncrement());
	}
}
