/*
 * A background task that prints a progress message and then flushes the form's child links.
 */
package app.ui;

import java.sql.SQLException;

class SearchTask extends BackgroundTask {
	SearchTask(DataForm form, MessageHandler context) {
		super(context);
		this.form = form;
	}

	@Override
	public void perform() throws SQLException {
		System.out.println("Buscando...");
		form.saveChildLinks();
	}

	final DataForm form;
}
