/*
 * Grid converter: marks a promissory note row "X" when its FCARGO column has a value, otherwise
 * blank.
 */
package app.ui;

import lib.util.Converter;

class ChargeFlagFormat implements Converter {
	final PromissoryNoteForm parent;
	
	ChargeFlagFormat(PromissoryNoteForm form) {
		parent = form;
	}

	@Override
	public Object convert(Object input) {
		Row record = (Row)input;
		return record.isNullByName("FCARGO") ? "" : "X";
	}
}
