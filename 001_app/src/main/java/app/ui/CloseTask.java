/*
 * Background task that closes the browse panel's query cursor; run through execute(), any failure
 * reaches the caller as an exception.
 */
package app.ui;

import java.io.PrintStream;
import java.sql.SQLException;

class CloseTask extends BackgroundTask
{
	final BrowsePanel owner;

	/* Constructor */

	CloseTask(BrowsePanel owner, PrintStream output)
	{
		super(output);
		this.owner = owner;
	}

	/* Public methods */

	@Override
	public void perform() throws SQLException
	{
		owner.queryRunner.close();
	}
}
