/*
 * Background task that fills rows for the browse panel: when ascending is set, owner.queryRows
 * fills the list; otherwise owner.fetchWindow fills it starting from index.
 */
package app.ui;

import java.io.PrintStream;
import java.sql.SQLException;
import java.util.LinkedList;

class FetchTask extends BackgroundTask
{
	final boolean ascending;
	final LinkedList rows;
	/**
	 * Read only on the non-ascending path.
	 */
	final int index;
	final BrowsePanel owner;

	/* Constructor */

	FetchTask(BrowsePanel owner, PrintStream output,
		boolean ascending, LinkedList rows, int index)
	{
		super(output);
		this.owner = owner;
		this.ascending = ascending;
		this.rows = rows;
		this.index = index;
	}

	/* Public methods */

	@Override
	public void perform() throws SQLException
	{
		if (ascending)
			owner.queryRows(rows);
		else
			owner.fetchWindow(index, rows);
	}
}
