/*
 * A background task that prints a progress message, then commits the form's database connection so
 * its pending changes become permanent.
 */
package app.ui;

import java.sql.SQLException;

class DataFormCommitTask extends BackgroundTask {
	DataFormCommitTask(DataForm form, MessageHandler context) {
		super(context);
		this.form = form;
	}

	@Override
	public void perform() throws SQLException {
		System.out.println("Confirmando...");
		form.getConnection().commit();
	}

	final DataForm form;
}
