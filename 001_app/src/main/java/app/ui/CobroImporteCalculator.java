/*
 * Computes the amount shown for a client collection row: COBROS.IMPORTE times COBROS.CAMBIO,
 * rounded half-up to two decimals and then negated. For example, 10.005 times 1 gives -10.01.
 */
package app.ui;

import java.math.BigDecimal;
import java.math.RoundingMode;

import lib.util.Converter;

class CobroImporteCalculator implements Converter {

	final ChequesWindow parent;
	final CobrosDetailPage detailPage;

	CobroImporteCalculator(CobrosDetailPage detailPage, ChequesWindow parent) {
		this.detailPage = detailPage;
		this.parent = parent;
	}

	@Override
	public Object convert(Object row) {
		Row cobro = (Row) row;
		BigDecimal bd0 = cobro.getDecimal("COBROS.CAMBIO");
		BigDecimal bd1 = cobro.getDecimal("COBROS.IMPORTE");
		bd1 = bd1.multiply(bd0);
		bd1 = bd1.setScale(2, RoundingMode.HALF_UP);
		return bd1.negate();
	}

}
