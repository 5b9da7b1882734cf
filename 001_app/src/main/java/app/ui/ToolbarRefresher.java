/*
 * Queued on frame activation: labels the save button as accept and installs each of the frame's
 * seven listener fields on its toolbar button.
 */
package app.ui;

class ToolbarRefresher implements Runnable {

	final RecordFrameActivationListener listener;

	ToolbarRefresher(RecordFrameActivationListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		MaintenanceToolBar buttons = listener.form.getButtons();
		buttons.save.setToolTipText(PreferencesDialog.appendSaveKey("Aceptar"));
		buttons.save.setIcon(Icons.acceptIcon);
		buttons.save.setActionListener(listener.form.acceptAction);
		buttons.clear.setActionListener(listener.form.clearAction);
		// The delete button carries refreshAction and undo carries queryAction; the activation
		// listener removes them in the same pairs.
		buttons.delete.setActionListener(listener.form.refreshAction);
		buttons.undo.setActionListener(listener.form.queryAction);
		buttons.menu.setActionListener(listener.form.confirmAction);
		buttons.print.setActionListener(listener.form.cancelAction);
		buttons.help.setActionListener(listener.form.commandAction);
	}

}
