package app.ui;

import java.awt.Dimension;

import javax.swing.JTextArea;

class CompactTextArea extends JTextArea {
    final TextAreaPanel owner;

    CompactTextArea(TextAreaPanel owner, int rows, int columns) {
        super(rows, columns);

        this.owner = owner;
    }

    /**
     * Returns the preferred size, overriding to close the gaps between rows when stacked
     * vertically.
     */
    @Override
    public Dimension getPreferredSize() {
        // One pixel shorter so stacked text areas share a single border line.
        Dimension   d = super.getPreferredSize();
        
        d.height -= 1;
        
        return d;
    }
}
