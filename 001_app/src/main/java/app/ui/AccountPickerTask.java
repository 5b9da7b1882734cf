/*
 * Background task that reruns the collection dialog's foreign key lookups, reporting through the
 * given output stream.
 */
package app.ui;

import java.io.PrintStream;
import java.sql.SQLException;

class AccountPickerTask extends BackgroundTask
{
	final AccountPickerListener listener;

	AccountPickerTask(AccountPickerListener program, PrintStream output)
	{
		super(output);
		listener = program;
	}

	@Override
	public void perform() throws SQLException
	{
		listener.dialog.runForeignKeys();
	}
}
