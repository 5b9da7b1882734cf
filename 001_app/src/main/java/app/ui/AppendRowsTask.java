package app.ui;

import java.io.PrintStream;
import java.sql.SQLException;
import java.util.LinkedList;

class AppendRowsTask extends BackgroundTask
{
	final LinkedList rows;
	final BrowsePanel owner;

	/* Constructor */

	AppendRowsTask(BrowsePanel owner, PrintStream output, LinkedList rows)
	{
		super(output);
		this.owner = owner;
		this.rows = rows;
	}

	/* Public methods */

	@Override
	public void perform() throws SQLException
	{
		// put the current row and the one found next to it at the end

		owner.setCurrentRow(owner.rowCount - 1);
		// Copied first because copyKeyTo below overwrites currentRow on a hit.
		rows.add(new Row(owner.currentRow));
		owner.queryRunner.setFetchSize(owner.pageSize);
		if (owner.queryRunner.findPrevious(owner.currentRow))
		{
			Row row;

			owner.queryRunner.copyKeyTo(owner.currentRow);
			row = new Row(owner.currentRow);
			// The found row follows the current one; without a hit only the current row is added.
			rows.add(row);
		}
		owner.fetchNext(rows);
	}
}
