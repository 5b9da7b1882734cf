/*
 * A background task that saves the form: it flushes child links, saves child forms, refreshes the
 * view, runs after actions and flushes the links again.
 */
package app.ui;

import java.sql.SQLException;

class DataFormSaveTask extends BackgroundTask {
	DataFormSaveTask(DataForm form, MessageHandler context) {
		super(context);
		this.form = form;
	}

	@Override
	public void perform() throws SQLException {
		System.out.println("Guardando...");
		form.saveChildLinks();
		form.saveChildren();
		form.refreshView();
		form.runAfterActions();
		form.saveChildLinks();
		// A new or changed record is reset to its original and reloaded before edit mode ends.
		if (form.newRecord || !form.record.equals(form.original)) {
			form.record.copyFrom(form.original);
			form.reloadRecord();
		}
		form.setEditMode(false);
	}

	final DataForm form;
}
