/*
 * Keeps the owning grid's cursor in step with keyboard focus on a field cell. focusLost sets the
 * shared showHeaders flag and focusGained reads it, so a record is loaded only when focus arrives
 * from elsewhere and not when it returns to the current cell.
 */
package app.ui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.sql.SQLException;

class FieldFocusHandler implements FocusListener {
    final BrowsePanel owner;
    final FieldCell cell;

    FieldFocusHandler(FieldCell cell, BrowsePanel owner) {
        this.cell = cell;
        this.owner = owner;
    }

    @Override
    public void focusGained(FocusEvent e) {
        // Move cursor to selected field in grid.
        // Only process focus events on cells within the page of an enabled grid.
        if (cell.column >= cell.owner.pageSize || !cell.owner.enabled) {
            return;
        }

        // Focus on the cell already under the cursor, or any focus on an empty grid, only repaints
        // and fires events without loading data.
        if ((cell.owner.cursorRow == cell.column && cell.owner.fieldIndex == cell.row) ||
                cell.owner.rowCount == 0)
        {
            // Absorb focus.
            cell.owner.markCurrentRow();
            cell.owner.showHeaders = false;
            cell.owner.fireDataChanged();
            cell.owner.fireCursorMoved();
            cell.owner.gridPanel.repaint();
            return;
        }

        if (cell.owner.showHeaders) {
            // Load new record.
            try {
                cell.owner.cursorRow = cell.column;

                // A change of page line alone only moves cursorRow, and the window is reloaded
                // only when the field index changes.
                if (cell.owner.fieldIndex != cell.row) {
                    cell.owner.fieldIndex = cell.row;
                    cell.owner.setCurrentRow(cell.column);
                    cell.owner.loadWindow(cell.row, cell.column, false, true);
                }
            } catch (SQLException ex) {
                // The error is shown and the events below still fire.
                BaseFrame.printError(cell.owner.gridPanel, ex);
            }

            cell.owner.fireDataChanged();
            cell.owner.fireCursorMoved();
            cell.owner.showHeaders = false;
        }

        cell.owner.markCurrentRow();
        cell.owner.gridPanel.repaint();
    }

    /**
     * Flags that focus has left the cell and restores the text field's snapshot.
     */
    @Override
    public void focusLost(FocusEvent e) {
        // Cells past the page size are ignored here, so they never set showHeaders.
        if (cell.column >= cell.owner.pageSize) {
            return;
        }

        cell.owner.showHeaders = true;

        if (cell.component instanceof CodeTextField) {
            ((CodeTextField)cell.component).restoreSnapshot();
        }
    }
}
