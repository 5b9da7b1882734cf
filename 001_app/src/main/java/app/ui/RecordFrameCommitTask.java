/*
 * Background task that commits the frame's connection; commitTransaction creates it only when a
 * connection exists.
 */
package app.ui;

import java.sql.SQLException;

class RecordFrameCommitTask extends BackgroundTask {

	final RecordFrame form;

	RecordFrameCommitTask(RecordFrame form, MessageHandler context) {
		super(context);
		this.form = form;
	}

	@Override
	public void perform() throws SQLException {
		System.out.println("Confirmando...");
		form.getConnection().commit();
	}

}
