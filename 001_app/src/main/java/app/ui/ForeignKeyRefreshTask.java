/*
 * Background task that reruns the frame's foreign key lookups through runChecks.
 */
package app.ui;

import java.sql.SQLException;

class ForeignKeyRefreshTask extends BackgroundTask {

	final RecordFrame form;

	ForeignKeyRefreshTask(RecordFrame form, MessageHandler context) {
		super(context);
		this.form = form;
	}

	@Override
	public void perform() throws SQLException {
		form.runChecks();
	}

}
