/*
 * Check for the IVASREP series form: with inversionSujetoPasivo ticked, ticking
 * regimenBienesUsados or choosing any operation other than N throws SQLException. Ticked with
 * operation X fails; unticked always passes.
 */
package app.ui;

import java.sql.SQLException;

class NoSujetasInversionValidator extends BackgroundTask {
	final SerieIvaForm owner;

	NoSujetasInversionValidator(SerieIvaForm frame, MessageHandler errorHandler) {
		super(errorHandler);
		owner = frame;
	}

	@Override
	public void perform() throws SQLException {
		boolean invalid = owner.inversionSujetoPasivo.isSelected() && (owner.regimenBienesUsados.isSelected() || !"N".equals(owner.tipoOperacion.get()));
		if (invalid)
			throw new SQLException("Las operaciones no sujetas o de inversión del sujeto pasivo deben ser nacionales, y no pueden pertenecer al régimen especial de bienes usados.");
	}
}
