/*
 * Grid converter for the Haber column: shows VALOR only for credit rows (ESDEBE false), otherwise
 * null.
 */
package app.ui;

import lib.util.Converter;

class CreditColumnValue implements Converter {
    final EntryLinesPanel panel;

    CreditColumnValue(EntryLinesPanel panel) {
        this.panel = panel;
    }

    @Override
    public Object convert(Object obj) {
        Row r = (Row) obj;
        return r.getBooleanByName("ESDEBE") ? null : r.getValueByName("VALOR");
    }
}
