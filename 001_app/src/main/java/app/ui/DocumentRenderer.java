/*
 * Builds the Documento grid text from DOCUM, shown empty when null, and marks lines that have
 * non-blank notes in OBSERV.
 */
package app.ui;

import lib.util.Converter;

class DocumentRenderer implements Converter {
    final EntryLinesPanel panel;

    DocumentRenderer(EntryLinesPanel panel) {
        this.panel = panel;
    }

    @Override
    public Object convert(Object value) {
        String docum = (String) ((Row) value).getValueByName("DOCUM");
        if (docum == null) {
            docum = "";
        }
        String observ = (String) ((Row) value).getValueByName("OBSERV");
        // Lines with notes get an "X" after the document padded to 20 characters
        if (observ != null && observ.trim().length() > 0) {
            // Example: "F12" with notes is padded to 20 characters and becomes "F12" plus 17
            // spaces plus " X", 22 characters matching the column width; a longer document is cut
            // to its first 20 characters.
            for (int i = docum.length(); i < 20; i++) {
                docum = docum + " ";
            }
            docum = docum.substring(0, 20) + " X";
        }
        return docum;
    }
}
