package app.ui;

class GridColumn {

	/**
	 * Each column registers itself with rowPool and columnDefs, so construction order fixes column
	 * order.
	 */
	GridColumn(GridPanel grid, String name, String title, int width, int row, int column) {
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
