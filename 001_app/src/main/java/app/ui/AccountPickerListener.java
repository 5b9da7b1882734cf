/*
 * Holder bound to the CUENTA column. When a non-null account arrives and the counterpart field is
 * enabled, it copies the account there and reruns the dialog's foreign key lookups. SQL failures
 * are logged.
 */
package app.ui;

import java.sql.SQLException;

import lib.util.SimpleHolder;

class AccountPickerListener extends SimpleHolder
{
	final CollectionDialog dialog;

	AccountPickerListener(CollectionDialog program)
	{
		dialog = program;
	}

	@Override
	public void set(Object value)
	{
		super.set(value);
		if (value != null && dialog.counterpart.isEnabled())
			try
			{
				dialog.counterpart.set(value);
				new AccountPickerTask(this, dialog.getOutput()).execute();
			}
			catch (SQLException error)
			{
				dialog.logError(error);
			}
	}
}
