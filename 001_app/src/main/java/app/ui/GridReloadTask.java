/*
 * Background task built by notifyReload; perform runs every reload task registered on the grid, in
 * the order they were added.
 */
package app.ui;

import java.io.PrintStream;
import java.sql.SQLException;

class GridReloadTask extends BackgroundTask
{
	final GridPanel owner;

	GridReloadTask(GridPanel owner, PrintStream console)
	{
		super(console);
		this.owner = owner;
	}

	@Override
	public void perform() throws SQLException
	{
		owner.runReloadTasks();
	}
}
