package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CheckActionHandler implements ActionListener {
    final GridModel owner;
    final CheckCell cell;

    CheckActionHandler(CheckCell cell, GridModel owner) {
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
        GridModel.getCell(cell.owner, cell.owner.fieldIndex, cell.index).applyFocus(true);

        GridModel.setEditing(cell.owner, true);

        cell.owner.fireRefreshed();
    }
}
