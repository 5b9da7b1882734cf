package app.ui;

import java.awt.Dimension;

class CompactTextField extends CodeTextField {
    /**
     * Constructor.
     */
    CompactTextField(FieldSpec column) {
        super(column.row);
    }

    /**
     * Returns the preferred size, overriding to close the gaps between rows when stacked
     * vertically.
     */
    @Override
    public Dimension getPreferredSize() {
        // One pixel shorter so stacked text fields share a single border line.
        Dimension   d = super.getPreferredSize();
        
        d.height -= 1;
        
        return d;
    }
}
