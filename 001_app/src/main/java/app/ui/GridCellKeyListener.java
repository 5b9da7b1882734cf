/*
 * Maps keys pressed in a grid cell to navigation. Arrows move to the next enabled cell, Enter
 * deletes, appends or advances, and paging keys click the grid's navigation buttons. deltaX steps
 * across column definitions (cell.row) and deltaY across visible rows (cell.column).
 */
package app.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class GridCellKeyListener extends KeyAdapter {

	GridCellKeyListener(EditableGridCell cell, GridPanel grid) {
		this.cell = cell;
		this.grid = grid;
	}

	@Override
	public void keyPressed(KeyEvent event) {
		// Events already consumed by another listener are left alone.
		if (event.isConsumed())
			return;
		CodeTextField comp = (cell.component instanceof CodeTextField)
			? (CodeTextField)cell.component
			: null;
		int deltaX = 0;
		int deltaY = 0;
		switch (event.getKeyCode()) {
			case KeyEvent.VK_LEFT:
				// Stay in the field while the caret can still move left
				if (comp != null
							&& comp.getSelectionEnd() != 0
							&& comp.getSelectionStart() == comp.getSelectionEnd())
					return;
				deltaX = -1;
				break;
			case KeyEvent.VK_RIGHT:
				// Stay in the field while the caret can still move right
				if (comp != null
							&& comp.getSelectionStart() == comp.getSelectionEnd()
							&& comp.getSelectionStart() != comp.getText().length())
					return;
				deltaX = 1;
				break;
			case KeyEvent.VK_UP:
				deltaY = -1;
				break;
			case KeyEvent.VK_DOWN:
				deltaY = 1;
				break;
			case KeyEvent.VK_ENTER:
				// Enter on a row whose first cell is empty deletes that row. In the last enabled
				// column it commits the row through addRow; otherwise it moves right like the
				// Right arrow.
				if (cell.grid.getVisibleCell(0, cell.column).get() == null) {
					cell.grid.currentRow = cell.column;
					cell.deleteRow();
					return;
				}
				if (cell.isLastEnabled(cell.row)) {
					cell.addRow();
					return;
				}
				deltaX = 1;
				break;
			case KeyEvent.VK_PAGE_DOWN:
				cell.grid.nextButton.doClick();
				return;
			case KeyEvent.VK_PAGE_UP:
				cell.grid.prevButton.doClick();
				return;
			case KeyEvent.VK_HOME:
				// The modifiers must equal Ctrl exactly, so Home alone or Ctrl+Shift+Home does
				// nothing.
				if (event.getModifiers() == KeyEvent.CTRL_MASK)
					cell.grid.firstButton.doClick();
				return;
			case KeyEvent.VK_END:
				if (event.getModifiers() == KeyEvent.CTRL_MASK)
					cell.grid.lastButton.doClick();
				return;
			default:
				return;
		}
		if (deltaX == 0 && deltaY == 0)
			return;
		int nextRow = cell.row + deltaX;
		int nextColumn = cell.column + deltaY;
		// Disabled cells are skipped: pressing Right in column 1 with column 2 disabled and column
		// 3 enabled focuses column 3.
		for (   ;
					nextRow >= 0
					&& nextRow < cell.grid.columnDefs.size()
					&& nextColumn >= 0
					&& nextColumn < cell.grid.visibleRowCount
					;
					nextRow += deltaX, nextColumn += deltaY
					) {
			EditableGridCell nextCell = cell.grid.getVisibleCell(nextRow, nextColumn);
			if (nextCell.isComponentEnabled()) {
				if (deltaX == 0) {
					cell.grid.currentRow = nextColumn;
					nextCell.focusCell();
				}
				else {
					cell.grid.focusRow = nextRow;
					nextCell.focusCell();
				}
				return;
			}
		}
		// Leaving the top or bottom edge scrolls the grid; leaving the left or right edge does
		// nothing.
		if (nextColumn < 0)
			cell.grid.scrollUp();
		else if (nextColumn >= cell.grid.visibleRowCount)
			cell.grid.scrollDown();
	}

	final EditableGridCell cell;
	final GridPanel grid;

}
