/*
 * Points the shared toolbar's save and print buttons at the active report's listeners. When the
 * job has an owner, it also wires the change-password button. Save is relabelled as PDF saving and
 * the password button as PDF signing.
 */
package app.ui;

/**
	Configura los botones de la barra de herramientas para la ventana del informe.
*/

class ToolbarSetupRunnable implements Runnable {

	final ReportFrameListener listener;

	ToolbarSetupRunnable(ReportFrameListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.settings.save.setIcon(Icons.savePdfIcon);
		listener.settings.save.setToolTipText(PreferencesDialog.appendSaveKey("Guardar PDF"));
		listener.settings.save.setActionListener(listener.saveListener);
		listener.settings.print.setActionListener(listener.printListener);
		if (listener.report.job.hasOwner) {
			listener.settings.changePassword.setToolTipText(PreferencesDialog.withModifierHint("Firmar PDF", "K"));
			listener.settings.changePassword.setActionListener(listener.signListener);
		}
	}

}
