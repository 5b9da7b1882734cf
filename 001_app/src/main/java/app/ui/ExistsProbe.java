/*
 * A background task that runs the link's saveIfPossible and stores the result in the caller's
 * one-element array, read back as exists[0] after execute.
 */
package app.ui;

import java.io.PrintStream;
import java.sql.SQLException;

class ExistsProbe extends BackgroundTask {
	ExistsProbe(NotFoundCheck owner, PrintStream channel, boolean exists[]) {
		super(channel);
		this.owner = owner;
		result = exists;
	}

	@Override
	public void perform() throws SQLException {
		result[0] = owner.block.saveIfPossible();
	}

	final NotFoundCheck owner;
	final boolean result[];
}
