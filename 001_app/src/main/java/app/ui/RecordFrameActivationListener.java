/*
 * Shares the shared toolbar with whichever frame is active: installs this frame's listeners on
 * activation and removes them on deactivation.
 */
package app.ui;

import java.awt.EventQueue;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

class RecordFrameActivationListener extends InternalFrameAdapter {

	final RecordFrame form;

	RecordFrameActivationListener(RecordFrame form) {
		this.form = form;
	}

	@Override
	public void internalFrameActivated(InternalFrameEvent e) {
		// Installation waits in the event queue, while the removal below happens at once.
		EventQueue.invokeLater(new ToolbarRefresher(this));
	}

	@Override
	public void internalFrameDeactivated(InternalFrameEvent e) {
		MaintenanceToolBar buttons = form.getButtons();
		// Each button loses the same listener field that ToolbarRefresher installed on it.
		buttons.save.clearActionListener(form.acceptAction);
		buttons.clear.clearActionListener(form.clearAction);
		buttons.delete.clearActionListener(form.refreshAction);
		buttons.undo.clearActionListener(form.queryAction);
		buttons.menu.clearActionListener(form.confirmAction);
		buttons.print.clearActionListener(form.cancelAction);
		buttons.help.clearActionListener(form.commandAction);
	}

}
