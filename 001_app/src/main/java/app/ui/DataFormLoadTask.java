/*
 * A background task that loads the form's record and then runs the form's after actions, in that
 * order.
 */
package app.ui;

import java.sql.SQLException;

class DataFormLoadTask extends BackgroundTask {
	DataFormLoadTask(DataForm form, MessageHandler context) {
		super(context);
		this.form = form;
	}

	@Override
	public void perform() throws SQLException {
		System.out.println("Buscando...");
		form.loadRecord();
		form.runAfterActions();
	}

	final DataForm form;
}
