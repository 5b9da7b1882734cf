/*
 * Background task that rolls back the frame's connection; rollbackTransaction discards any failure
 * it raises.
 */
package app.ui;

import java.sql.SQLException;

class RecordFrameRollbackTask extends BackgroundTask {

	final RecordFrame form;

	RecordFrameRollbackTask(RecordFrame form, MessageHandler context) {
		super(context);
		this.form = form;
	}

	@Override
	public void perform() throws SQLException {
		form.getConnection().rollback();
	}

}
