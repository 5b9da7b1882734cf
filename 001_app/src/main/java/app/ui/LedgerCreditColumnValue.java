package app.ui;

import lib.util.Converter;

/**
 * Fills the Haber cell of a ledger line: it gives VALOR when ESDEBE is false and null otherwise,
 * so each amount shows in one column only.
 */
class LedgerCreditColumnValue implements Converter {

	final LedgerEntryLinesPanel owner;

	LedgerCreditColumnValue(LedgerEntryLinesPanel owner) {
		this.owner = owner;
	}

    @Override
	public Object convert(Object input) {
    	Row line = (Row)input;
    	return ((Boolean)line.getValueByName("ESDEBE")).booleanValue()
			?     null
			: line.getValueByName("VALOR");
	}
}
