package app.ui;

import java.sql.SQLException;

/**
 * Runs clearToDefaults() as a task; clearForm() starts it.
 */
class RecordFrameClearTask extends BackgroundTask {

	final RecordFrame form;

	RecordFrameClearTask(RecordFrame form, MessageHandler context) {
		super(context);
		this.form = form;
	}

	@Override
	public void perform() throws SQLException {
		form.clearToDefaults();
	}

}
