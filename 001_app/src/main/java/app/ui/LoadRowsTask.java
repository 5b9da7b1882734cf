package app.ui;

import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;

class LoadRowsTask extends BackgroundTask
{
	final ArrayList rows;
	final ArrayList filteredRows;
	final BrowsePanel owner;

	/* Constructor */

	LoadRowsTask(BrowsePanel owner, PrintStream output,
		ArrayList rows, ArrayList filteredRows)
	{
		super(output);
		this.owner = owner;
		this.rows = rows;
		this.filteredRows = filteredRows;
	}

	/* Public methods */

	@Override
	public void perform() throws SQLException
	{
		// owner.rows must hold at least one row; its partial key marks where filteredRows starts.
		Row firstRow;

		// get partial key of the first row currently shown

		firstRow = owner.makeKey((Row) owner.rows.get(0));

		// read all rows from the start

		owner.queryRunner.setFetchSize(0);
		// seekFirst opens with dir false and previous() reads the same way, so the loop reuses one
		// statement.
		owner.queryRunner.seekFirst();
		while (owner.queryRunner.previous())
		{
			Row row, partialKey;

			// A fresh row each pass, since currentRow is overwritten every time.
			owner.queryRunner.copyKeyTo(owner.currentRow);
			row = owner.rowTemplate.emptyCopy();
			row.copyFrom(owner.currentRow);
			partialKey = owner.makeKey(row);
			rows.add(row);

			// collect up to pageSize rows starting at the first shown row

			if (filteredRows.size() > 0 && filteredRows.size() < owner.pageSize ||
				(partialKey.equals(firstRow) && filteredRows.isEmpty()))
			{
				// Starts at the row matching firstRow, then takes up to pageSize: rows A..E, B
				// shown first, pageSize 3 give B, C, D.
				filteredRows.add(row);
			}
			// Valid rows are keyed by partial key; a repeated key keeps the later row.
			if (owner.isRowValid(row))
				owner.selections.put(partialKey, row);
		}
	}
}
