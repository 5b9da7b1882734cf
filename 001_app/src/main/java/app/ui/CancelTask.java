/*
 * A background task that rolls back the form's database connection, discarding any uncommitted
 * work.
 */
package app.ui;

import java.sql.SQLException;

class CancelTask extends BackgroundTask {
	CancelTask(DataForm form, MessageHandler context) {
		super(context);
		this.form = form;
	}

	@Override
	public void perform() throws SQLException {
		form.getConnection().rollback();
	}

	final DataForm form;
}
