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
        // Focuses the current field's cell on this page line, stores or drops the selection of
        // that row, then enters edit mode and refreshes.
        cell.owner.getCell(cell.owner.fieldIndex, cell.index).applyFocus(true);
        cell.owner.toggleSelection(true);

        cell.owner.positionPending = true;

        cell.owner.fireRefreshed();
    }
}
