/*
 * Handles mouse presses on a read-only grid cell by moving the grid to the current field's cell on
 * the same page line.
 */
package app.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class GridMouseHandler extends MouseAdapter {
    final BrowsePanel owner;
    final GridCell cell;

    GridMouseHandler(GridCell cell, BrowsePanel owner) {
        this.cell = cell;
        this.owner = owner;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        int refreshed = 0;

        try {
            // Presses are ignored while that field's cell on this page line is disabled.
            if (!cell.owner.getCell(cell.owner.fieldIndex, cell.row).isComponentEnabled()) return;

            switch (e.getClickCount()) {
                case 1:
                    // Unlike FieldMouseHandler, a single click here always focuses and fires the
                    // data-changed event at once, with no cursor event.
                    cell.owner.getCell(cell.owner.fieldIndex, cell.row).applyFocus(true);
                    cell.owner.fireDataChanged();
                    break;

                case 2:
                    CodeTextField    component = cell.component instanceof CodeTextField ? (CodeTextField)cell.component : null;

                    // A double-click on an unmodified text field leaves edit mode.
                    if (null != component &&
                            !component.isModified())
                    {
                        cell.owner.positionPending = false;
                        refreshed = 1;
                    }

                    break;
                default:
                    // Do nothing.
            }
        } finally {
            if (refreshed != 0) {
                cell.owner.fireRefreshed();
            }
        }
    }
}
