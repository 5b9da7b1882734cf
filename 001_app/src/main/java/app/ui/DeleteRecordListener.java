/*
 * Handles the delete action under a WaitOverlay. Once the user confirms, it deletes the record and
 * refreshes the controls, copies the parent's original into its record when the parent syncs on
 * accept, then closes the form or its parent.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DeleteRecordListener implements ActionListener {
	DeleteRecordListener(DataForm form) {
		this.form = form;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		WaitOverlay mutex = new WaitOverlay(form.getApplication());
		try {
			form.controller.query(form.record);
			if (form.confirmDelete()) {
				form.getController().query(form.getRecord());
				form.deleteRecord();
				form.refreshControls();
				DataForm parent = form.getParent();
				if (parent != null && parent.syncOnAccept)
					parent.record.copyFrom(parent.original);
				form.afterSave();
				// The form's own closeAfterInsert takes precedence; the parent is closed only when
				// the form's flag is off.
				if (form.closeAfterInsert)
					form.closeForm();
				else if (parent != null && parent.closeAfterInsert)
					parent.closeForm();
			}
		} catch (Throwable t) {
			form.cancelWith(t);
		} finally {
			// Runs on success and on failure alike, after cancelWith on failure; the overlay is
			// released last.
			form.commitTask();
			mutex.release();
		}
	}

	final DataForm form;
}
