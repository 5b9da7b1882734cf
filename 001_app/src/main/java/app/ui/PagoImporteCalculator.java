/*
 * Computes the amount shown for a payment row: PAGOS.IMPORTE times PAGOS.CAMBIO, rounded half-up
 * to two decimals. Unlike the collection calculator, it keeps the sign, so 10.005 times 1 gives
 * 10.01.
 */
package app.ui;

import java.math.BigDecimal;
import java.math.RoundingMode;

import lib.util.Converter;

class PagoImporteCalculator implements Converter {

	final ChequesWindow parent;
	final PagosDetailPage detailPage;

	PagoImporteCalculator(PagosDetailPage detailPage, ChequesWindow parent) {
		this.detailPage = detailPage;
		this.parent = parent;
	}

	@Override
	public Object convert(Object row) {
		Row pago = (Row) row;
		BigDecimal cambio = pago.getDecimal("PAGOS.CAMBIO");
		BigDecimal importe = pago.getDecimal("PAGOS.IMPORTE");
		importe = importe.multiply(cambio);
		importe = importe.setScale(2, RoundingMode.HALF_UP);
		return importe;
	}

}
