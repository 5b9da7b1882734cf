/*
 * Background task that runs DatabaseVersionUpdater.update on the given connection. runUpdate
 * creates it and calls execute, and perform does the actual update.
 */
package app.ui;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;

class UpdateRunner extends BackgroundTask {
	
	UpdateRunner(DatabaseVersionUpdater owner, PrintStream out, Connection connection)
	{
		super(out);
		this.owner = owner;
		this.connection = connection;
	}
	
	@Override
	public void perform() throws SQLException {
		owner.update(connection);
	}
	
	final Connection connection;
	final DatabaseVersionUpdater owner;
	
}
