/*
 * Maps a row's SITUACION of 0, 1 or 2 to Pen, Emi or Pag for the payments lookup, and any other
 * value to ???.
 */
package app.ui;

import lib.util.Converter;

final class SituacionLabelFormatter implements Converter {
	@Override
	public Object convert(Object idx) {
		Row row = (Row) idx;
		Object situacion = row.getValueByName("SITUACION");
		if (situacion.equals("0"))
			return "Pen";
		if (situacion.equals("1"))
			return "Emi";
		if (situacion.equals("2"))
			return "Pag";
		return "???";
	}
}
