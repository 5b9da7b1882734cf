package app.ui;

import java.sql.SQLException;

/**
 * Reruns the foreign key lookups through runChecks(); refreshAll() starts it.
 */
class RefreshTask2 extends BackgroundTask {

	final RecordFrame form;

	RefreshTask2(RecordFrame form, MessageHandler context) {
		super(context);
		this.form = form;
	}

	@Override
	public void perform() throws SQLException {
		form.runChecks();
	}

}
