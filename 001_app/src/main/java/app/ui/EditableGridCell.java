/*
 * Wraps one editable control of a GridPanel as a Holder. It draws the cell borders, attaches the
 * focus and key listeners that drive navigation, and implements the add and delete operations
 * those listeners trigger. The row field indexes a column definition and the column field a
 * visible row, as focusCell shows by copying them into grid.focusRow and grid.currentRow. Visible
 * row i maps to dataRows entry rowOffset + i.
 */
package app.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import lib.util.Holder;

class EditableGridCell implements Holder {

	EditableGridCell(GridPanel grid, int row, int column, Holder component) {
		this.grid = grid;
		this.row = row;
		this.column = column;
		this.component = component;
		// Cells in the top visible row (column 0) get the darker top line; the others get the
		// light one.
		Color borderColor = column == 0
			? UiHelper.borderGrey
			: UiHelper.lightGrey;
		CompoundBorder border = new CompoundBorder(
			new MatteBorder(0, 1, 0, 0, UiHelper.borderGrey),
			new MatteBorder(1, 0, 0, 0, borderColor)
		);
		((JComponent)component).setBorder(
			new CompoundBorder(border, new EmptyBorder(1, 2, 1, 2))
		);
		if (component instanceof CodeTextField) {
			CodeTextField code = (CodeTextField)component;
			// The verifier is cleared so leaving a grid cell is not blocked, and the selection
			// shows as black text on white.
			code.setInputVerifier(null);
			code.setSelectedTextColor(Color.black);
			code.setSelectionColor(Color.white);
		}
		((Component)this.component).addFocusListener(
			new GridCellFocusListener(this, grid)
		);
		((Component)this.component).addKeyListener(
			new GridCellKeyListener(this, grid)
		);
	}

	/**
	 * Scans visible row 0 to the right of the given column. With three columns where only column 2
	 * is disabled, isLastEnabled(0) is false and isLastEnabled(1) is true.
	 */
	boolean isLastEnabled(int column) {
		for (int i = column + 1; i < grid.columnDefs.size(); ++i)
			if (grid.getVisibleCell(i, 0).isComponentEnabled())
				return false;
		return true;
	}

	/**
	 * Writes the visible row back into its data row, or appends a copy from rowPool.emptyCopy when
	 * it lies past the end of dataRows. It then moves down one visible row, refreshes, and focuses
	 * that row's first cell.
	 */
	final void addRow() {
		if (grid.rowOffset + grid.currentRow < grid.dataRows.size())
			((Row)grid.dataRows.get(grid.rowOffset + grid.currentRow))
				.copyFrom((Row)grid.visibleRows.get(grid.currentRow));
		else {
			Row row = grid.rowPool.emptyCopy();
			row.copyFrom((Row)grid.visibleRows.get(grid.currentRow));
			grid.dataRows.add(row);
		}
		++grid.currentRow;
		grid.updateRows(true);
		grid.getVisibleCell(0, grid.currentRow).focusCell();
		grid.notifyReload();
	}

	/**
	 * Clears the visible cells, removes the matching data row if there is one, and clamps
	 * rowOffset. For example, with 10 data rows, 5 visible and offset 7, removal leaves 9 rows;
	 * 7+5 > 9, so offset becomes 4. With fewer data rows than visible rows, the offset resets to
	 * 0.
	 */
	final void deleteRow() {
		for (int columnIndex = 0; columnIndex < grid.columnDefs.size(); ++columnIndex)
			grid.getVisibleCell(columnIndex, grid.currentRow).component.set(null);
		if (grid.rowOffset + grid.currentRow < grid.dataRows.size())
			grid.dataRows.remove(grid.rowOffset + grid.currentRow);
		if (grid.visibleRows.size() > grid.dataRows.size())
			grid.rowOffset = 0;
		else if (grid.rowOffset + grid.visibleRows.size() > grid.dataRows.size())
			grid.rowOffset = grid.dataRows.size() - grid.visibleRows.size();
		grid.refreshRows();
		grid.getVisibleCell(0, grid.currentRow).focusCell();
		grid.notifyReload();
	}

	final JComponent getComponent() {
		return (JComponent)component;
	}

	@Override
	public Object get() {
		return component.get();
	}

	/**
	 * A value loaded from outside matches the data, so the changed highlight is cleared.
	 */
	@Override
	public void set(Object value) {
		component.set(value);
		setHighlighted(false);
	}

	/**
	 * A field that already has focus gets no new focusGained event, so its text is selected
	 * directly instead.
	 */
	final void focusCell() {
		grid.focusRow = row;
		grid.currentRow = column;
		JComponent comp = (JComponent)component;
		if (comp.hasFocus() && comp instanceof CodeTextField)
			((CodeTextField)comp).selectAll();
		else
			comp.requestFocusInWindow();
	}

	final boolean isComponentEnabled() {
		return ((JComponent)component).isEnabled();
	}

	/**
	 * Only enabled text fields change background, which leaves disabled cells in their disabled
	 * look.
	 */
	void setHighlighted(boolean value) {
		if (component instanceof CodeTextField) {
			CodeTextField comp = (CodeTextField)component;
			if (comp.isEnabled())
				comp.setBackground(
					value? GridPanel.selectionColor: Color.white
				);
		}
	}

	Holder component;
	int row;
	int column;
	final GridPanel grid;

}
