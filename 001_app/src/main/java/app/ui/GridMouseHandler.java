package app.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class GridMouseHandler extends MouseAdapter {
    final GridModel owner;
    final GridCell cell;

    GridMouseHandler(GridCell cell, GridModel owner) {
        this.cell = cell;
        this.owner = owner;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        int refreshed = 0;

        try {
            // Clicks act on the current field definition's cell on this page line, not on this
            // display cell.
            if (!GridModel.getCell(cell.owner, cell.owner.fieldIndex, cell.row).isEnabled2()) return;

            switch (e.getClickCount()) {
                case 1:
                    GridModel.getCell(cell.owner, cell.owner.fieldIndex, cell.row).applyFocus(true);
                    // Unlike FieldMouseHandler, pageShown is fired at once, not deferred.
                    cell.owner.firePageShown();
                    break;

                case 2:
                    TextField    component = cell.component instanceof TextField ? (TextField)cell.component : null;

                    // A double-click on an unmodified text field leaves edit mode.
                    if (null != component &&
                            !component.isModified())
                    {
                        GridModel.setEditing(cell.owner, false);
                        // refreshed is fired in finally.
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
