package app.ui;

import java.util.ArrayList;

import lib.util.Converter;

/**
 * Wires each new row of a code/name grid: the code is uppercased and checked against the filter's
 * table (the name is filled from it), and F-key search opens that table's search dialog.
 */
class CodeNameBinding implements Converter {

    final CodeNameHeader header;
    final TypeFilterPanel filter;
    /** Rows built before the filter named its table; bindLookups gives them their search. */
    private final ArrayList unbound = new ArrayList();

    CodeNameBinding(CodeNameHeader header, TypeFilterPanel filter) {
        this.header = header;
        this.filter = filter;
    }

    @Override
    public Object convert(Object input) {
        Row row = (Row) input;
        new CodeValidator(header, row);
        // Without a table yet the row waits for bindLookups; the code check reads the table
        // when it runs.
        if (filter.value != null)
            new LookupField(header, "CODIGO", row, filter.value, false);
        else
            unbound.add(row);
        return null;
    }

    /**
     * Gives the rows built before the table was named (the grid builds its first rows in its
     * constructor) the F-key search of the filter's table.
     */
    void bindLookups() {
        for (Object row : unbound)
            new LookupField(header, "CODIGO", (Row) row, filter.value, false);
        unbound.clear();
    }
}
