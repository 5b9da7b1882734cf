/*
 * Deletes the ASIENTOS row whose CODIGO is the form's entry code, on the form's own connection. It
 * then commits that connection, so any other change pending on it is committed as well.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class DeleteEntryTask extends BackgroundTask {

	final JournalEntryForm form;

	DeleteEntryTask(JournalEntryForm form, MessageHandler errorHandler) {
		super(errorHandler);
		this.form = form;
	}

	@Override
	public void perform() throws SQLException {
		try (PreparedStatement ps = form.getConnection().prepareStatement("DELETE FROM ASIENTOS WHERE CODIGO=?")) {
			ps.setObject(1, form.entryCode.get());
			ps.executeUpdate();
		}
		form.getConnection().commit();
	}
}
