/*
 * Computes the table's Importe column: IMPORTE times CAMBIO rounded HALF_UP to two places, so
 * -12.345 at rate 1 gives -12.35.
 */
package app.ui;

import java.math.BigDecimal;
import java.math.RoundingMode;
import lib.util.Converter;

class CollectionPanelImporteCalculator implements Converter {

	final CollectionPanel owner;

	CollectionPanelImporteCalculator(CollectionPanel owner) {
		this.owner = owner;
	}

	@Override
	public Object convert(Object srcRow) {
		Row row = (Row)srcRow;
		BigDecimal rate = row.getDecimal("CAMBIO");
		return row.getDecimal("IMPORTE").multiply(rate).setScale(2, RoundingMode.HALF_UP);
	}
}
