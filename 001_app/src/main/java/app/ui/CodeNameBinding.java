package app.ui;

import lib.util.Converter;

/**
 * Wires each new row of a code/name grid: the code is uppercased and checked against the filter's
 * table (the name is filled from it), and F-key search opens that table's search dialog.
 */
class CodeNameBinding implements Converter {

    final CodeNameHeader header;
    final TypeFilterPanel filter;

    CodeNameBinding(CodeNameHeader header, TypeFilterPanel filter) {
        this.header = header;
        this.filter = filter;
    }

    @Override
    public Object convert(Object input) {
        Row row = (Row) input;
        new CodeValidator(header, row);
        // Without a table the code is only kept; there is nothing to search.
        if (filter.value != null)
            new LookupField(header, "CODIGO", row, filter.value, false);
        return null;
    }
}
