/*
 * Grid converter for the Debe column: shows VALOR only for debit rows (ESDEBE true), otherwise
 * null.
 */
package app.ui;

import lib.util.Converter;

class DebitColumnValue implements Converter {
    final EntryLinesPanel panel;

    DebitColumnValue(EntryLinesPanel panel) {
        this.panel = panel;
    }

    @Override
    public Object convert(Object obj) {
        Row r = (Row) obj;
        return r.getBooleanByName("ESDEBE") ? r.getValueByName("VALOR") : null;
    }
}
