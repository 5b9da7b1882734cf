/*
 * Background task that finds the row after the last shown one in sort order, since findPrevious
 * reads along that order, and stores its key in the listener holder; when no such row exists the
 * holder is not set.
 */
package app.ui;

import java.io.PrintStream;
import java.sql.SQLException;

import lib.util.SimpleHolder;

class PreviousRowTask extends BackgroundTask
{
	final SimpleHolder listener;
	final BrowsePanel owner;

	/* Constructor */

	PreviousRowTask(BrowsePanel owner, PrintStream output, SimpleHolder listener)
	{
		super(output);
		this.owner = owner;
		this.listener = listener;
	}

	/* Public methods */

	@Override
	public void perform() throws SQLException
	{
		// Copied before setCurrentRow changes currentRow; its values are overwritten only on a
		// hit.
		Row searchKey = new Row(owner.currentRow);

		owner.queryRunner.setFetchSize(owner.pageSize);
		owner.setCurrentRow(owner.rowCount - 1);
		if (owner.queryRunner.findPrevious(owner.currentRow))
		{
			owner.queryRunner.copyKeyTo(searchKey);
			listener.set(searchKey);
		}
	}
}
