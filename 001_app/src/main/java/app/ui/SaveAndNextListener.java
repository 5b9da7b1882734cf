package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SaveAndNextListener implements ActionListener {
	SaveAndNextListener(DataForm form) {
		this.form = form;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		WaitOverlay mutex = new WaitOverlay(form.getAppContext());
		try {
			// The record is queried before validation and again after it, so applyChanges sees the
			// validated state.
			form.controller.query(form.record);
			if (form.validateRecord()) {
				form.getController().query(form.getRecord());
				form.applyChanges();
				form.refreshControls();
				DataForm parent = form.getParentForm();
				// The parent's record is restored from its savedRecord only when the parent has
				// syncOnAccept set.
				if (parent != null && parent.syncOnAccept)
					parent.record.copyFrom(parent.savedRecord);
				form.afterSave();
				// The form's own closeAfterInsert takes precedence; the parent is saved only when
				// the form's flag is off.
				if (form.closeAfterInsert)
					form.saveRecord();
				else if (parent != null && parent.closeAfterInsert)
					parent.saveRecord();
			}
		} catch (Throwable t) {
			form.reportError(t);
		} finally {
			form.endBusy();
			mutex.release();
		}
	}

	final DataForm form;
}
