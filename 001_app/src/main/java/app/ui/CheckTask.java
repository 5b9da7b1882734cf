/*
 * Accept-time check task that loads every registered foreign key, then runs the deferred checks,
 * then each extra task; null collections are skipped, and an SQLException stops the remaining
 * steps.
 */
package app.ui;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;

class CheckTask extends BackgroundTask {

	final RecordFrame form;

	CheckTask(RecordFrame form, MessageHandler context) {
		super(context);
		this.form = form;
	}

	@Override
	public void perform() throws SQLException {
		System.out.println("Comprobando...");
		if (form.foreignKeys != null) {
			for (RecordFrameForeignKey fk : (ArrayList<RecordFrameForeignKey>) form.foreignKeys)
				fk.load();
		}
		if (form.deferredChecks != null)
			FormHelper.runActions(form.deferredChecks);
		if (form.checkTasks != null) {
			for (BackgroundTask task : (LinkedHashSet<BackgroundTask>) form.checkTasks)
				task.perform();
		}
	}

}
