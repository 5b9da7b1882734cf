/*
 * Turns key presses in a grid field into grid actions. Ctrl+Home and Ctrl+End press the first and
 * last buttons, Page Up and Page Down press the previous and next buttons, Enter commits the
 * edited record, and the arrow keys move to the nearest enabled cell. The three flags record which
 * owner events to fire, and the finally block fires them, so they still go out after an early
 * return or a database error.
 */
package app.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.SQLException;

import javax.swing.JComponent;

class FieldKeyHandler extends KeyAdapter {
    final BrowsePanel owner;
    final FieldCell cell;

    FieldKeyHandler(FieldCell cell, BrowsePanel owner) {
        this.cell = cell;
        this.owner = owner;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        boolean pageShown = false,
                cursorMoved = false,
                refreshed = false;

        try {
            // Null for other components; those always commit on Enter and never move on Left or
            // Right.
            CodeTextField    component = cell.component instanceof CodeTextField ? (CodeTextField)cell.component: null;
            int         dRow = 0, dColumn = 0;

            switch (e.getKeyCode()) {
                case KeyEvent.VK_HOME:
                    // getModifiers must equal exactly CTRL_MASK, so Ctrl+Shift+Home does nothing.
                    if (e.getModifiers() == KeyEvent.CTRL_MASK) {
                        cell.owner.firstButton.doClick();
                    }

                    break;
                case KeyEvent.VK_END:
                    if (e.getModifiers() == KeyEvent.CTRL_MASK) {
                        cell.owner.lastButton.doClick();
                    }

                    break;
                case KeyEvent.VK_ENTER:
                    if (e.getModifiers() != 0) {
                        return;
                    } else if (component != null && !component.isModified()) {
                        cell.owner.positionPending = false;
                        refreshed = true;
                        return;
                    }

                    cell.owner.setCurrentRow(cell.column);

                    RowSpec     c = (RowSpec)cell.owner.columnDefs.get(cell.row);
                    Row      tmprec = new Row();

                    // Insert key/system fields.
                    for (String name : c.items) {
                        tmprec.addColumn(name);
                    }

                    // Indices start at 1 here, and the first keyColumnCount columns of the new row
                    // take their values from the current row by name.
                    for (int i = 1; i <= cell.owner.keyColumnCount; i++) {
                        String  sKey = tmprec.getColumnName(i);
                        
                        tmprec.setValueByName(sKey, cell.owner.currentRow.getValueByName(sKey));
                    }

                    // Copies only the items listed before the key, so for items A, K, B with key
                    // K, A is copied and B stays empty.
                    for (String name : c.items) {
                        
                        if (name.equals(c.key)) {
                            break;
                        }

                        tmprec.setValueByName(name, cell.owner.currentRow.getValueByName(name));
                    }

                    int     columnCount = tmprec.getColumnIndex(c.key);
                    int     columnIndex = cell.owner.currentRow.getColumnIndex(c.key);

                    // A zero index from either lookup is treated as the key being absent, so the
                    // edit is undone and nothing is reloaded.
                    if (columnCount == 0 || columnIndex == 0) {
                        if (cell.component instanceof CodeTextField) {
                            ((CodeTextField)cell.component).restoreSnapshot();
                        }

                        return;
                    }

                    // The key value is copied by position, then the current row is replaced by the
                    // rebuilt one and the window is reloaded.
                    tmprec.setValue(columnCount, cell.owner.currentRow.getValue(columnIndex));
                    cell.owner.currentRow.clearValues();
                    cell.owner.currentRow.copyFrom(tmprec);

                    cell.owner.loadWindow(cell.row, cell.column, false, true);

                    pageShown = true;

                    break;
                case KeyEvent.VK_LEFT:
                    // Check is at start of component.
                    if ((e.getModifiers() != 0) || component == null ||
                            !(component.getSelectionEnd() == 0 ||
                            component.getSelectionStart() != component.getSelectionEnd()))
                    {
                        break;
                    }

                    component.restoreSnapshot();
                    dRow = -1;
                    break;

                case KeyEvent.VK_UP:
                    // Up and Down discard unsaved edits in a text field before moving, as Page Up
                    // and Page Down do.
                    if (component != null) component.restoreSnapshot();
                    dColumn = -1;
                    break;

                case KeyEvent.VK_RIGHT:
                    // Check is at end of component.
                    if ((e.getModifiers() != 0) || component == null ||
                            !(component.getSelectionStart() != component.getSelectionEnd() ||
                                    component.getSelectionStart() == component.getText().length()))
                    {
                        break;
                    }

                    component.restoreSnapshot();
                    dRow = 1;
                    break;

                case KeyEvent.VK_DOWN:
                    if (component != null) component.restoreSnapshot();
                    dColumn = 1;
                    break;

                case KeyEvent.VK_PAGE_UP:
                    if (component != null) component.restoreSnapshot();
                    cell.owner.prevButton.doClick();
                    break;

                case KeyEvent.VK_PAGE_DOWN:
                    if (component != null) component.restoreSnapshot();
                    cell.owner.nextButton.doClick();
                    break;

                default:
                    // Pass through.
            }

            if (dRow != 0 || dColumn != 0) {
                int cCheckRow = cell.row + dRow;
                int cCheckColumn = cell.column + dColumn;

                // Steps in the chosen direction past disabled cells until it finds an enabled one
                // or passes the field count or page size.
                while (cCheckRow >= 0 && cCheckRow < cell.owner.columnDefs.size() &&
                        cCheckColumn >= 0 && cCheckColumn < cell.owner.pageSize)
                {
                    FieldCell   cFieldCell = cell.owner.getCell(cCheckRow, cCheckColumn);

                    if (cFieldCell.isComponentEnabled()) {
                        // Moving up or down: apply focus to the cell.
                        if (dRow == 0) {
                            cFieldCell.applyFocus(true);
                            pageShown = true;
                            return;
                        }

                        ((JComponent)cFieldCell.component).requestFocusInWindow();
                        // Left and right moves only request focus and fire nothing from here.
                        return;
                    }

                    cCheckRow += dRow;
                    cCheckColumn += dColumn;
                }

                if (cCheckColumn < 0) {
                    cell.owner.loadPrevPage();
                    pageShown = true;
                } else if (cCheckColumn >= cell.owner.rowCount) {
                    cell.owner.loadNextPage();
                    pageShown = true;
                }
            }
        } catch (SQLException ex) {
            BaseFrame.printError(cell.owner.gridPanel, ex);
        } finally {
            if (pageShown) {
                cell.owner.fireDataChanged();
            }

            if (cursorMoved) {
                cell.owner.fireCursorMoved();
            }

            if (refreshed) {
                cell.owner.fireRefreshed();
            }
        }
    }
}
