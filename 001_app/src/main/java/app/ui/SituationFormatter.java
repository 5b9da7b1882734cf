/*
 * Turns a lookup row's situation, group and unpaid flags into the three-letter Sit. column text.
 */
package app.ui;

import lib.util.Converter;

final class SituationFormatter implements Converter {
		@Override
		public Object convert(Object source) {
			Row col = (Row) source;
			char sit = col.getCharByName("SITUACION");
			// A grouped row shows Agr only when paid ('2'); any other status within a group shows
			// ???.
			if (!col.isNullByName("GRUPO"))							// Caso especial.
				return (sit == '2') ? "Agr" : "???";
			else if (sit == '0') {									// Pendiente, impagado o impagado (gastos).
				// Example: SITUACION '0', IMPAGADO set and IMPAGASTO true gives ImG.
				if (col.getValueByName("IMPAGADO") == null)
					return "Pen";
				else if (col.getBooleanByName("IMPAGASTO"))
					return "ImG";
				else
					return "Imp";
			}
			else if (sit == '1')									// Remesado.
				return "Rem";
			else if (sit == '2')									// Pagado.
				return "Pag";
			else
				return "???";
		}
	}
