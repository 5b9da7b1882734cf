package app.ui;

import java.io.PrintStream;
import java.sql.SQLException;

/**
 * Closing this task runs every reload task registered on the grid.
 */
class ReloadTask2 extends BackgroundTask
{
	final GridPanel owner;

	ReloadTask2(GridPanel owner, PrintStream console)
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
