/*
 * Background task on the accept path that logs a progress line and calls the frame's onLoad hook.
 */
package app.ui;

import java.sql.SQLException;

class LoadTask extends BackgroundTask {

	final RecordFrame form;

	LoadTask(RecordFrame form, MessageHandler context) {
		super(context);
		this.form = form;
	}

	@Override
	public void perform() throws SQLException {
		System.out.println("Calculando...");
		form.onLoad();
	}

}
