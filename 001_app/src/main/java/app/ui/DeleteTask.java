/*
 * A background task that prints a progress message, deletes the form's current row, then refreshes
 * the form's view.
 */
package app.ui;

import java.sql.SQLException;

class DeleteTask extends BackgroundTask {
	DeleteTask(DataForm form, MessageHandler context) {
		super(context);
		this.form = form;
	}

	@Override
	public void perform() throws SQLException {
		System.out.println("Borrando...");
		form.deleteRow();
		form.refreshView();
	}

	final DataForm form;
}
