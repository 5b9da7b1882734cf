/*
 * Builds the check box for one page line of the grid and wires it to a CheckActionHandler that
 * reports clicks to the owning BrowsePanel.
 */
package app.ui;

import java.awt.Color;

import javax.swing.JCheckBox;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * Check box cell of the grid.
 */
class CheckCell extends JCheckBox {
    /**
     * Page line of this cell.
     */
    int index;

    /**
     * Grid that owns cell.
     */
    final BrowsePanel owner;

    /**
     * Constructor.
     */
    CheckCell(BrowsePanel owner, int index) {
        this.owner = owner;
        this.index = index;

        addActionListener(new CheckActionHandler(this, owner));
        // Starts disabled and unfocusable, so clicks do nothing until the grid enables the cell.
        setEnabled(false);
        setFocusable(false);
        setBorderPainted(true);
        setHorizontalAlignment(JCheckBox.CENTER);

        Color   background = index == 0 ? UiHelper.borderGrey : UiHelper.lightGrey;
        
        CompoundBorder  compound = new CompoundBorder(
                        new MatteBorder(0, 1, 0, 0, UiHelper.borderGrey),
                        new MatteBorder(1, 0, 0, 0, background));
        
        setBorder(new CompoundBorder(compound, new EmptyBorder(0, 3, 0, 3)));
    }
}
