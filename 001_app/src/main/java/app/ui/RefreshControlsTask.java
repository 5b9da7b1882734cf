/*
 * Sets the form's buttons, status label and window title from its modes, then refreshes the record
 * when the form is editable.
 */
package app.ui;

import java.sql.SQLException;

class RefreshControlsTask implements Runnable {
	RefreshControlsTask(DataForm form) {
		this.form = form;
	}

	@Override
	public void run() {
		// View mode disables save, delete and search and clears the status text.
		if (form.isViewMode()) {
			form.buttons.saveButton.setEnabled(false);
			form.buttons.saveButton.setIcon(Icons.saveIcon);
			form.buttons.deleteButton.setEnabled(false);
			form.buttons.searchButton.setEnabled(false);
			form.buttons.statusLabel.setText(null);
		} else {
			// With no active table, save is off and the status is blank; delete and search still
			// follow the editable and inserting flags below.
			if (form.activeTable == null) {
				form.buttons.saveButton.setEnabled(false);
				form.buttons.saveButton.setIcon(Icons.saveIcon);
				form.buttons.statusLabel.setText(null);
			} else {
				form.buttons.saveButton.setEnabled(form.editable);
				form.buttons.saveButton.setIcon(form.inserting ? Icons.newIcon : Icons.saveIcon);
				form.buttons.statusLabel.setText(form.inserting ? "Nuevo Registro" : "Consulta / Actualizaci\u00f3n");
			}
			form.buttons.deleteButton.setEnabled(form.editable && !form.inserting && form.deleteHandler != null);
			form.buttons.searchButton.setEnabled(form.editable && !form.inserting && form.searchHandler != null);
		}
		form.window().setTitle(form.titleFor());
		try {
			// Any refresh failure is printed, because run cannot throw SQLException.
			if (form.editable)
				form.refreshRecord(form.inserting);
		} catch (SQLException ex) {
			form.printError(ex);
		}
	}

	final DataForm form;
}
