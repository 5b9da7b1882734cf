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
		WaitOverlay mutex = new WaitOverlay(form.getApplication());
		try {
			if (!form.readOnly)
				form.controller.query(form.record);
			// A new record is saved even with only its defaults: its key was typed and not found,
			// and the insert gives it its number (a new journal entry before its lines).
			// A loaded record without changes is not saved, unless part of it lies outside its
			// fields (detail mode); a master whose window holds only it and its detail hands the
			// view on to the detail, as its save does (DataFormSaveTask's refreshView).
			if (!form.isChanged() && !form.newRecord && !form.detailMode) {
				if (form.getRedirectForm() != null && form.isLoaded())
					form.refreshView(false);
				return;
			}
			if (!form.validateForm() || !form.canSave())
				return;
			// The key is captured before prepareInsert, and only for a generated key on insert, so
			// a key reassigned during the insert can be detected afterwards.
			form.savedKey = form.newRecord && form.keyGenerated ? form.autoNumberHolder.get() : null;
			boolean inserting = form.newRecord;
			form.saveTask();
			form.refreshControls();
			form.afterInsert(inserting);
			if (form.savedKey != null) {
				if (form.warnKeyChange && form.autoNumberHolder instanceof JComponent && !form.savedKey.equals(form.autoNumberHolder.get())) {
					StringBuilder msg = new StringBuilder();
					msg.append("Para la inserci\u00f3n ha sido ");
					msg.append("necesario asignar una nueva ");
					msg.append("clave al registro:\n");
					msg.append(form.autoNumberHolder.get());
					msg.append(" en lugar de ");
					msg.append(form.savedKey);
					msg.append("\n\n");
					msg.append("Revise los datos del formulario.");
					FormWindow w = form.window();
					Dialogs.showMessage(w, w.getTitle(), msg.toString(), "Aceptar", Dialogs.INFORMATION);
				}
				// Cleared so that a later save never compares against a stale key.
				form.savedKey = null;
			}
			if (form.closeAfterSave)
				form.closeForm();
		} catch (Throwable t) {
			form.cancelWith(t);
		} finally {
			form.commitTask();
			mutex.release();
		}
	}

	final DataForm form;
}
