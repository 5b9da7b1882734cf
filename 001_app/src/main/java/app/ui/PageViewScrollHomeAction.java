/*
 * Jumps the page view's vertical scroll bar to 0, its top.
 */
package app.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class PageViewScrollHomeAction extends AbstractAction {
	
	final PageView owner;
	
	PageViewScrollHomeAction(PageView owner) {
		this.owner = owner;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		owner.verticalBar.setValue(0);
	}
}
