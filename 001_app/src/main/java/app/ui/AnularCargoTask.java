/*
 * Calls the stored procedure TALONARIO_ANULAR_CARGO for the record shown in a TalonarioPage, then
 * commits on that page's connection. The procedure gets the record's four key columns in key
 * order: TIPO, BANCO, SERIE, NUMERO. As a BackgroundTask, it reports errors through the given
 * message handler.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class AnularCargoTask extends BackgroundTask {

	final TalonarioPage page;

	AnularCargoTask(TalonarioPage page, MessageHandler msgHandler) {
		super (msgHandler);
		this.page = page;
	}

	@Override
	public void perform()
		throws SQLException {

		PreparedStatement ps = page.getConnection().prepareStatement(
				"CALL TALONARIO_ANULAR_CARGO (?,?,?,?)");
		try {
			int i = 1;
			Row talonario = page.getRecord();
			ps.setObject(i++, talonario.getValueByName("TIPO"));
			ps.setObject(i++, talonario.getValueByName("BANCO"));
			ps.setObject(i++, talonario.getValueByName("SERIE"));
			ps.setObject(i++, talonario.getValueByName("NUMERO"));
			ps.executeUpdate();
		} finally {
			ps.close();
		}
		// The commit comes after the statement is closed. If executeUpdate throws, the exception
		// skips the commit.
		page.getConnection().commit();
	}

}
