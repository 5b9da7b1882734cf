/*
 * Reports a preferred height one pixel less than TimeField's, closing gaps between stacked rows.
 */
package app.ui;

import java.awt.Dimension;

class CompactField extends TimeField {
    @Override
    public Dimension getPreferredSize() {
        Dimension   d = super.getPreferredSize();
        
        d.height -= 1;
        
        return d;
    }
}
