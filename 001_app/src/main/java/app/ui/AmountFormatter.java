/*
 * Shows a collection amount in the list: CAMBIO times IMPORTE, rounded half-up to two decimals.
 */
package app.ui;

import java.math.RoundingMode;

import lib.util.Converter;

final class AmountFormatter implements Converter {
		@Override
		public Object convert(Object source) {
			Row col = (Row) source;
			return col.getDecimal("CAMBIO").multiply(col.getDecimal("IMPORTE")).setScale(2, RoundingMode.HALF_UP);
		}
	}
