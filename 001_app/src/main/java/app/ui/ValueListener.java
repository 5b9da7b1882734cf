package app.ui;

import java.sql.SQLException;

class ValueListener extends FieldVerifier {
	ValueListener(DataForm form, String columnName) {
		this.form = form;
		this.columnName = columnName;
	}

	@Override
	public boolean verify(boolean closing) {
		try {
			// Acts only while the window is not iconified: a changed key column loads the record
			// (or, before the last key column, refreshes the controls); otherwise it always accepts.
			if (!form.window().isIcon()) {
				form.saveUpTo(form.record.holderOf(columnName));
			}
			return true;
		} catch (SQLException e) {
			// On SQLException, when closing, the error is shown and false is returned to block the
			// close; otherwise the error is ignored and true is returned.
			if (closing)
				form.printError(e);
			return !closing;
		}
	}

	private String columnName;
	final DataForm form;
}
