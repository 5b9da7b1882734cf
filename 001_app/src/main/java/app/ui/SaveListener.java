package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

/**
 * Handles the save action while holding a WaitOverlay; the finally block always ends the busy
 * state and releases the lock, even on early return or error.
 */
class SaveListener implements ActionListener {
	SaveListener(DataForm form) {
		this.form = form;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		WaitOverlay mutex = new WaitOverlay(form.getAppContext());
		try {
			if (!form.readOnly)
				form.controller.query(form.record);
			if (!form.hasChanges() || !form.validateForm())
				return;
			// The key is captured before prepareInsert, and only for a generated key on insert, so
			// a key reassigned during the insert can be detected afterwards.
			form.savedKey = form.inserting && form.keyGenerated ? form.keyField.getValue() : null;
			boolean inserting = form.inserting;
			form.prepareInsert();
			form.refreshControls();
			form.afterInsert(inserting);
			if (form.savedKey != null) {
				if (form.warnKeyChange && form.keyField instanceof JComponent && !form.savedKey.equals(form.keyField.getValue())) {
					StringBuilder msg = new StringBuilder();
					msg.append("Para la inserci\u00f3n ha sido ");
					msg.append("necesario asignar una nueva ");
					msg.append("clave al registro:\n");
					msg.append(form.keyField.getValue());
					msg.append(" en lugar de ");
					msg.append(form.savedKey);
					msg.append("\n\n");
					msg.append("Revise los datos del formulario.");
					FormWindow w = form.getWindow();
					Dialogs.showMessage(w, w.getTitle(), msg.toString(), "Aceptar", Dialogs.INFORMATION);
				}
				// Cleared so that a later save never compares against a stale key.
				form.savedKey = null;
			}
			if (form.closeAfterSave)
				form.saveRecord();
		} catch (Throwable t) {
			form.reportError(t);
		} finally {
			form.endBusy();
			mutex.release();
		}
	}

	final DataForm form;
}
