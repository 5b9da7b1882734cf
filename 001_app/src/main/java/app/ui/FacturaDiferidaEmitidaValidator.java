/*
 * Check for the IVASREP series form: invoice type D is rejected unless the register is V and the
 * operation is N, so D with V and X fails.
 */
package app.ui;

import java.sql.SQLException;

class FacturaDiferidaEmitidaValidator extends BackgroundTask {
	final SerieIvaForm owner;

	FacturaDiferidaEmitidaValidator(SerieIvaForm frame, MessageHandler errorHandler) {
		super(errorHandler);
		owner = frame;
	}

	@Override
	public void perform() throws SQLException {
		if ("D".equals(owner.tipoFactura.get()) && !("V".equals(owner.tipoRegistro.get()) && "N".equals(owner.tipoOperacion.get())))
			throw new SQLException("Los registros de facturas diferidas sólo pueden ser facturas expedidas nacionales.");
	}
}
