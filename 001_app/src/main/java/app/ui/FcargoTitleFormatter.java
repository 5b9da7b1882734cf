/*
 * Marks a row with X when FCARGO has a value, otherwise with blank.
 */
package app.ui;

import lib.util.Converter;

final class FcargoTitleFormatter implements Converter {

	@Override
	public Object convert(Object row) {
		return ((Row) row).isNullByName("FCARGO") ? "" : "X";
	}

}
