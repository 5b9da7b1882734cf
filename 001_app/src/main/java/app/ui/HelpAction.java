/*
 * Keyboard action for the manual button: it clicks help when help is enabled, otherwise manual.
 */
package app.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class HelpAction extends AbstractAction {

	HelpAction(MaintenanceToolBar toolBar) {
		this.toolBar = toolBar;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		((toolBar.help.isEnabled())? toolBar.help: toolBar.manual).doClick();
	}

	final MaintenanceToolBar toolBar;

}
