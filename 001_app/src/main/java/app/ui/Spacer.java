/*
 * Component with no visible content whose size is zero wide and a fixed height, used to hold
 * vertical space in a form row.
 */
package app.ui;

import java.awt.Dimension;

import javax.swing.JComponent;

class Spacer extends JComponent {

    final int height;
    final GridFormPanel owner;

    Spacer(GridFormPanel owner, int height) {
        this.owner = owner;
        this.height = height;
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(0, height);
    }

    @Override
    public Dimension getMinimumSize() {
        // Returning the preferred size here keeps a layout from shrinking the gap below the
        // requested height.
        return getPreferredSize();
    }

}
