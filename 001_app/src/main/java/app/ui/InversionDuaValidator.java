/*
 * Check registered only for the IVASSOP series form: when both inversionSujetoPasivo and
 * importacionDua are selected, it throws SQLException.
 */
package app.ui;

import java.sql.SQLException;

class InversionDuaValidator extends BackgroundTask {
	final SerieIvaForm owner;

	InversionDuaValidator(SerieIvaForm frame, MessageHandler errorHandler) {
		super(errorHandler);
		owner = frame;
	}

	@Override
	public void perform() throws SQLException {
		if (owner.inversionSujetoPasivo.isSelected() && owner.importacionDua.isSelected())
			throw new SQLException("La inversión del sujeto pasivo no puede ser importación con DUA.");
	}
}
