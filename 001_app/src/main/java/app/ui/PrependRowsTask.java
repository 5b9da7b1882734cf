package app.ui;

import java.io.PrintStream;
import java.sql.SQLException;
import java.util.LinkedList;

class PrependRowsTask extends BackgroundTask
{
	final LinkedList rows;
	final BrowsePanel owner;

	/* Constructor */

	PrependRowsTask(BrowsePanel owner, PrintStream output, LinkedList rows)
	{
		super(output);
		this.owner = owner;
		this.rows = rows;
	}

	/* Public methods */

	@Override
	public void perform() throws SQLException
	{
		// put the current row and the one found next to it at the front

		owner.setCurrentRow(0);
		// Copied first because copyKeyTo below overwrites currentRow on a hit.
		rows.addFirst(new Row(owner.currentRow));
		owner.queryRunner.setFetchSize(owner.pageSize);
		// findNext and next (fetchPrev) read in reverse sort order, so the hit is the row before
		// the first one shown; AppendRowsTask reads forward with findPrevious.
		if (owner.queryRunner.findNext(owner.currentRow))
		{
			Row row;

			owner.queryRunner.copyKeyTo(owner.currentRow);
			row = new Row(owner.currentRow);
			// The found row goes in front of the current one; without a hit only the current row
			// is added.
			rows.addFirst(row);
		}
		owner.fetchPrev(rows);
	}
}
