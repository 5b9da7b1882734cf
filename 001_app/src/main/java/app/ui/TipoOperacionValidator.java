package app.ui;

import java.sql.SQLException;

/**
 * Rejects record type "I" unless the operation type is also "I". Any other record type accepts any
 * operation type.
 */
class TipoOperacionValidator extends BackgroundTask {
	final SerieIvaForm owner;

	TipoOperacionValidator(SerieIvaForm frame, MessageHandler errorHandler) {
		super(errorHandler);
		owner = frame;
	}

	@Override
	public void perform() throws SQLException {
		if ("I".equals(owner.tipoRegistro.get()) && !"I".equals(owner.tipoOperacion.get()))
			throw new SQLException("En las determinadas operaciones intracomunitarias el tipo de operación también debe ser intracomunitario.");
	}
}
