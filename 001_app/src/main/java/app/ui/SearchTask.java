package app.ui;

import java.sql.SQLException;

/**
 * Commits pending edits for a search; an SQLException propagates.
 */
class SearchTask extends ActionBase2 {
	SearchTask(DataForm form, AppContext context) {
		super(context);
		this.form = form;
	}

	@Override
	public void close3() throws SQLException {
		System.out.println("Buscando...");
		form.commitEdits();
	}

	final DataForm form;
}
