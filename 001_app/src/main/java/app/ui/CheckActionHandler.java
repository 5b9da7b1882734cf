package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CheckActionHandler implements ActionListener {
    final BrowsePanel owner;
    final CheckCell cell;

    CheckActionHandler(CheckCell cell, BrowsePanel owner) {
        this.cell = cell;
        this.owner = owner;
    }

    /**
     * Called when user clicks checkbox.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Focuses the current field's cell on this page line before entering edit mode and
        // refreshing.
        BrowsePanel.getCell(cell.owner, cell.owner.fieldIndex, cell.index).applyFocus(true);

        BrowsePanel.setEditing(cell.owner, true);

        cell.owner.fireRefreshed();
    }
}
