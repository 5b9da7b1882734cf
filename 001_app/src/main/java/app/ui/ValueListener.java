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
			// Acts only in lookup mode while the window is not iconified; otherwise it always
			// accepts.
			if (form.isLookupMode() && !form.getWindow().isIcon()) {
				form.applyLookupValue(((DataForm) form).controller.valueOf(columnName));
			}
			return true;
		} catch (SQLException e) {
			// On SQLException, when closing, the error is shown and false is returned to block the
			// close; otherwise the error is ignored and true is returned.
			if (closing)
				form.showError(e);
			return !closing;
		}
	}

	private String columnName;
	final DataForm form;
}
