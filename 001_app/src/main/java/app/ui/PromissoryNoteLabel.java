/*
 * Builds the note's Documento grid text as SERIE-NUMERO: series A, number 15 gives "A-15".
 */
package app.ui;

import lib.util.Converter;

class PromissoryNoteLabel implements Converter {
	final PromissoryNoteForm parent;

	PromissoryNoteLabel(PromissoryNoteForm form) {
		parent = form;
	}

	@Override
	public Object convert(Object input) {
		Row record = (Row)input;
		return record.getValueByName("SERIE") + "-" + record.getValueByName("NUMERO");
	}
}
