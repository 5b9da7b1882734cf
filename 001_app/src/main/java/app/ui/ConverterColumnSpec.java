package app.ui;

import lib.util.Converter;

class ConverterColumnSpec extends FieldSpec {
    /**
     * Converter for the values shown in the column.
     */
    Converter   converter2;

    /**
     * Constructor.
     */
    ConverterColumnSpec(String heading, int width, int row, int type,
            Converter converter)
    {
        // width is stored as FieldSpec.column and type as FieldSpec.length.
        super(heading, width, row, type);

        this.converter2 = converter;
    }
}
