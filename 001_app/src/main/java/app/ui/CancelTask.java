package app.ui;

import java.sql.SQLException;

/**
 * Rolls back the form's connection; an SQLException propagates out of close3.
 */
class CancelTask extends ActionBase2 {
	CancelTask(DataForm form, AppContext context) {
		super(context);
		this.form = form;
	}

	@Override
	public void close3() throws SQLException {
		form.getConnection().rollback();
	}

	final DataForm form;
}
