/*
 * Handles mouse presses on a field cell for the owning grid. A single click focuses the current
 * field's cell on the clicked page line and defers the change events, and a double-click on an
 * unmodified text field leaves edit mode.
 */
package app.ui;

import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

class FieldMouseHandler extends MouseAdapter {
    final BrowsePanel owner;
    final FieldCell cell;

    FieldMouseHandler(FieldCell cell, BrowsePanel owner) {
        this.cell = cell;
        this.owner = owner;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        int     refreshed = 0;

        try {
            // Checks the cell of the current field on this page line, not the clicked cell, and
            // ignores the press while that cell is disabled.
            if (!cell.owner.getCell(cell.owner.fieldIndex, cell.column).isComponentEnabled()) return;

            switch (e.getClickCount()) {
                case 1:
                    if (!((JComponent)cell.component).isEnabled()) {
                        cell.owner.getCell(cell.owner.fieldIndex, cell.column).applyFocus(true);
                    }
                    // Queued rather than fired now, so listeners see the cursor after focus has
                    // moved.
                    EventQueue.invokeLater(new FieldFocusRunnable(this));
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
