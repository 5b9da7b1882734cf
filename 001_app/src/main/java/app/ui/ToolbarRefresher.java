package app.ui;

/**
 * Runs on the event queue after activation. It relabels the save button as accept and attaches
 * this frame's listeners.
 */
class ToolbarRefresher implements Runnable {

	final FrameActivationListener2 listener;

	ToolbarRefresher(FrameActivationListener2 listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		MaintenanceToolBar buttons = listener.form.getButtons();
		buttons.save.setToolTipText(PreferencesDialog.appendSaveKey("Aceptar"));
		buttons.save.setIcon(Icons.acceptIcon);
		buttons.save.attach(listener.form.acceptAction);
		buttons.clear.attach(listener.form.clearAction);
		buttons.delete.attach(listener.form.refreshAction);
		buttons.undo.attach(listener.form.queryAction);
		buttons.menu.attach(listener.form.confirmAction);
		buttons.print.attach(listener.form.cancelAction);
		buttons.help.attach(listener.form.commandAction);
	}

}
