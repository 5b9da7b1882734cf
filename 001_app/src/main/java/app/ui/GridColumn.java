package app.ui;

class GridColumn {

	/**
	 * Each column registers itself with rowPool and columnDefs, so construction order fixes column
	 * order. row is the control kind addRow switches on, column the field width in columns and
	 * width the field length, in the order GridPanel's add*Column methods pass them.
	 */
	GridColumn(GridPanel grid, String name, String title, int row, int column, int width) {
		this.grid = grid;
		active = true;
		grid.rowPool.addColumn(name);
		this.name = name;
		this.title = title;
		this.width = width;
		this.row = row;
		this.column = column;
		grid.columnDefs.add(this);
	}

	int width;
	String name;
	String title;
	boolean active;
	int row;
	int column;
	final GridPanel grid;

}
