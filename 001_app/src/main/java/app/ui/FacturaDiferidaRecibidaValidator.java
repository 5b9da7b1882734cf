/*
 * Check for the IVASSOP series form, registered against tipoRegistro. Invoice type D needs
 * register C with operation N, and a ticked inversionSujetoPasivo box needs register C. Either
 * breach throws SQLException with the message shown.
 */
package app.ui;

import java.sql.SQLException;

class FacturaDiferidaRecibidaValidator extends BackgroundTask {
	final SerieIvaForm owner;

	FacturaDiferidaRecibidaValidator(SerieIvaForm frame, MessageHandler errorHandler) {
		super(errorHandler);
		owner = frame;
	}

	@Override
	public void perform() throws SQLException {
		if ("D".equals(owner.tipoFactura.get()) && !("C".equals(owner.tipoRegistro.get()) && "N".equals(owner.tipoOperacion.get())))
			throw new SQLException("Los registros de facturas diferidas sólo pueden ser facturas recibidas nacionales.");

		if (owner.inversionSujetoPasivo.isSelected() && !"C".equals(owner.tipoRegistro.get()))
			throw new SQLException("La inversión del sujeto pasivo sólo puede ser en facturas recibidas.");
	}
}
