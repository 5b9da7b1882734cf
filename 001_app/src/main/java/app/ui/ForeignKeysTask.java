/*
 * Background task that reruns the collection dialog's foreign key lookups, reporting to the given
 * message handler.
 */
package app.ui;

import java.sql.SQLException;

class ForeignKeysTask extends BackgroundTask
{
	final CollectionDialog dialog;

	ForeignKeysTask(CollectionDialog program, MessageHandler context)
	{
		super(context);
		dialog = program;
	}

	@Override
	public void perform() throws SQLException
	{
		dialog.runForeignKeys();
	}
}
