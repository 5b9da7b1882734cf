package app.ui;

import java.sql.SQLException;

/**
 * Commits the frame's connection. commitTransaction() starts it only when a connection exists.
 */
class CommitTask3 extends BackgroundTask {

	final RecordFrame form;

	CommitTask3(RecordFrame form, MessageHandler context) {
		super(context);
		this.form = form;
	}

	@Override
	public void perform() throws SQLException {
		System.out.println("Confirmando...");
		form.getConnection().commit();
	}

}
