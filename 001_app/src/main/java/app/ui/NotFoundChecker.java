package app.ui;

import java.sql.SQLException;

class NotFoundChecker extends FieldVerifier {

	final RecordFrame form;
	final RecordFrameForeignKey link;
	final boolean last;

	NotFoundChecker(RecordFrameForeignKey link, RecordFrame form, boolean last) {
		this.link = link;
		this.form = form;
		this.last = last;
	}

	@Override
	public boolean verify(boolean check) {
		boolean found;
		try {
			// SQL errors are printed and fail the verification.
			found = link.execute();
		} catch (SQLException ex) {
			link.form.printError(ex);
			return false;
		}
		// The dialog needs all four conditions: check set, nothing found, last key field, and a
		// message.
		if (check && !found && last && link.notFoundMessage != null) {
			Dialogs.showMessage(link.form, "Error", "No se ha encontrado: " +
				link.notFoundMessage, "Aceptar", Dialogs.ERROR);
			return false;
		}
		return true;
	}

}
