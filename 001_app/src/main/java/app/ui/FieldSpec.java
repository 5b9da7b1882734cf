/*
 * Holds one field's layout data: a heading, three integers stored as column, row and length in
 * constructor order, and a converter assigned separately.
 */
package app.ui;

import lib.util.Converter;

class FieldSpec {
    /**
     * Column header for grid.
     */
    String text;

    protected int column;

    protected int row;

    protected int length;
    
    /**
     * Value converter.
     */
    Converter   converter;
    
    
    /**
     * Constructor.
     */
    FieldSpec(String heading, int column, int row, int length) {
        this.text = heading;
        this.column = column;
        this.row = row;
        this.length = length;
    }
}
