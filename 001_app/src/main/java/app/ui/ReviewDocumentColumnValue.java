/*
 * Builds the Documento cell of a review line from DOCUM and marks the lines that carry notes.
 */
package app.ui;

import lib.util.Converter;

class ReviewDocumentColumnValue implements Converter {

	final ReviewLinesPanel owner;

	ReviewDocumentColumnValue(ReviewLinesPanel owner) {
		this.owner = owner;
	}

    @Override
    public Object convert(Object input) {
    	String doc = (String)((Row)input).getValueByName("DOCUM");
    	if (doc == null) doc = "";
    	String obs = (String)((Row)input).getValueByName("OBSERV");
		if (obs != null && obs.trim().length() > 0) {
			// When OBSERV is not blank, DOCUM is padded or cut to 20 characters and " X" is added:
			// "F12" becomes "F12", 17 spaces and " X", 22 characters in all.
			for (int j = doc.length(); j < 20; j++)
				doc += " ";
			doc = doc.substring(0, 20) + " X";
		}
    	return doc;
	}
}
