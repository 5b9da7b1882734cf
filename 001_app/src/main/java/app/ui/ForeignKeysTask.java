package app.ui;

import java.sql.SQLException;

/**
 * Runs the dialog's foreign key lookups after rollbackPending has changed its fields.
 */
class ForeignKeysTask extends ActionBase2
{
	final CollectionDialog dialog;

	ForeignKeysTask(CollectionDialog program, AppContext context)
	{
		super(context);
		dialog = program;
	}

	@Override
	public void close3() throws SQLException
	{
		dialog.runForeignKeys();
	}
}
