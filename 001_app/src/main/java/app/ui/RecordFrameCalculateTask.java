/*
 * Background task behind calculate(): prints a progress line and calls the frame's onCalculate
 * hook.
 */
package app.ui;

import java.sql.SQLException;

class RecordFrameCalculateTask extends BackgroundTask {

	final RecordFrame form;

	RecordFrameCalculateTask(RecordFrame form, MessageHandler context) {
		super(context);
		this.form = form;
	}

	@Override
	public void perform() throws SQLException {
		System.out.println("Calculando...");
		form.onCalculate();
	}

}
