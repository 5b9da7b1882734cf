/*
 * Tracks focus for one grid cell. Gaining focus records the cell's position in the grid and
 * highlights it. Losing focus keeps the highlight only when the text differs from the stored data
 * row, or is non-null on a row beyond dataRows.
 */
package app.ui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import lib.util.ValueEquality;

class GridCellFocusListener implements FocusListener {

	GridCellFocusListener(EditableGridCell cell, GridPanel grid) {
		this.cell = cell;
		this.grid = grid;
	}

	@Override
	public void focusGained(FocusEvent event) {
		cell.grid.focusRow = cell.row;
		cell.grid.currentRow = cell.column;
		cell.setHighlighted(true);
	}

	@Override
	public void focusLost(FocusEvent event) {
		if (!(cell.component instanceof CodeTextField)) return;
		CodeTextField comp = (CodeTextField)cell.component;
		int recordRow = cell.column + cell.grid.rowOffset;
		if (recordRow < cell.grid.dataRows.size()) {
			Row record = (Row)cell.grid.dataRows.get(recordRow);
			// Row values are 1-based, so column definition n is value n + 1.
			Object value = record.getValue(cell.row + 1);
			cell.setHighlighted(!ValueEquality.equalValues(comp.get(), value));
		}
		else
			cell.setHighlighted(comp.get() != null);
	}

	final EditableGridCell cell;
	final GridPanel grid;

}
