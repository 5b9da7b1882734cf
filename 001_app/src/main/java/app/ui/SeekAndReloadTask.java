/*
 * Background task that reloads the first page: seekFirst reopens the cursor at the start of the
 * sort order and owner.fetchNext fills rows, with fetch size pageSize.
 */
package app.ui;

import java.io.PrintStream;
import java.sql.SQLException;
import java.util.LinkedList;

class SeekAndReloadTask extends BackgroundTask
{
	final LinkedList rows;
	final BrowsePanel owner;

	/* Constructor */

	SeekAndReloadTask(BrowsePanel owner, PrintStream output, LinkedList rows)
	{
		super(output);
		this.owner = owner;
		this.rows = rows;
	}

	/* Public methods */

	@Override
	public void perform() throws SQLException
	{
		owner.queryRunner.setFetchSize(owner.pageSize);
		owner.queryRunner.seekFirst();
		owner.fetchNext(rows);
	}
}
