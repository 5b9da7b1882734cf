/*
 * Computes CAMBIO times IMPORTE for a row, rounded half up to 2 decimals: 1.5 × 10.005 gives
 * 15.0075, which becomes 15.01.
 */
package app.ui;

import java.math.RoundingMode;

import lib.util.Converter;

final class ImporteCalculator implements Converter {
	@Override
	public Object convert(Object idx) {
		Row record = (Row) idx;
		return record.getDecimal("CAMBIO").multiply(record.getDecimal("IMPORTE")).setScale(2, RoundingMode.HALF_UP);
	}
}
