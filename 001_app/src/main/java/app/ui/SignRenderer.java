/*
 * Converter for the sign column of the summands table: it reads the row's POSITIVO flag and
 * returns a padded "+" or "-".
 */
package app.ui;

import lib.util.Converter;

class SignRenderer implements Converter {
    final BalanceSumWindow window;
    
    SignRenderer(BalanceSumWindow window) {
        this.window = window;
    }

    @Override
    public Object convert(Object value) {
        Row record = (Row) value;
        return record.getBooleanByName("POSITIVO") ? "  +  " : "  -  ";
    }
}
