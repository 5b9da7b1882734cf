package app.ui;

import lib.util.Converter;

/**
 * Fills the Debe cell of a review line: it gives VALOR when ESDEBE is true and null otherwise, the
 * mirror of the Haber column.
 */
class ReviewDebitColumnValue implements Converter {

	final ReviewLinesPanel owner;

	ReviewDebitColumnValue(ReviewLinesPanel owner) {
		this.owner = owner;
	}

    @Override
	public Object convert(Object input) {
    	Row line = (Row)input;
    	return ((Boolean)line.getValueByName("ESDEBE")).booleanValue()
			? line.getValueByName("VALOR") : null;
	}
}
