package app.ui;

import java.awt.Dimension;

class CompactLabel extends IntegerField {
    /**
     * Constructor.
     */
    CompactLabel(FieldSpec column) {
        super(column.row);
    }

    /**
     * Returns the preferred size, overriding to close the gaps between rows when stacked
     * vertically.
     */
    @Override
    public Dimension getPreferredSize() {
        // Takes one pixel off so the borders of vertically stacked rows meet.
        Dimension   d = super.getPreferredSize();
        
        d.height -= 1;
        
        return d;
    }
}
