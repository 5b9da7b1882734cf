package app.ui;

import lib.util.Converter;

/**
 * Fills the Debe cell of a ledger line: it gives VALOR when ESDEBE is true and null otherwise, the
 * mirror of the Haber column.
 */
class LedgerDebitColumnValue implements Converter {

	final LedgerEntryLinesPanel owner;

	LedgerDebitColumnValue(LedgerEntryLinesPanel owner) {
		this.owner = owner;
	}

    @Override
	public Object convert(Object input) {
    	Row line = (Row)input;
    	return ((Boolean)line.getValueByName("ESDEBE")).booleanValue()
			? line.getValueByName("VALOR") : null;
	}
}
