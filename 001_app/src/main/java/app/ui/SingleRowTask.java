/*
 * Background task that finds the row just before the first shown one in sort order, since findNext
 * reads against that order, and stores its key in the listener holder.
 */
package app.ui;

import java.io.PrintStream;
import java.sql.SQLException;

import lib.util.SimpleHolder;

class SingleRowTask extends BackgroundTask
{
	final SimpleHolder listener;
	final BrowsePanel owner;

	/* Constructor */

	SingleRowTask(BrowsePanel owner, PrintStream output, SimpleHolder listener)
	{
		super(output);
		this.owner = owner;
		this.listener = listener;
	}

	/* Public methods */

	@Override
	public void perform() throws SQLException
	{
		Row searchKey = new Row(owner.currentRow);

		owner.queryRunner.setFetchSize(owner.pageSize);
		owner.setCurrentRow(0);
		// findNext returns false when every sort column of the row is null, and the holder then
		// stays unset.
		if (owner.queryRunner.findNext(owner.currentRow))
		{
			owner.queryRunner.copyKeyTo(searchKey);
			listener.set(searchKey);
		}
	}
}
