/*
 * Background check that throws a SQL exception when origin and destination hold equal values. The
 * comparison calls equals on the origin value, so that value must be non-null when the check runs.
 */
package app.ui;

import java.sql.SQLException;

class OriginDestinationCheck extends BackgroundTask
{
	final AccountMovChange parent;
	final AccountChangeDialog dialog;

	OriginDestinationCheck(AccountChangeDialog com, MessageHandler context,
		AccountMovChange program)
	{
		super(context);
		dialog = com;
		parent = program;
	}

	@Override
	public void perform() throws SQLException
	{
		if (dialog.origin.get().equals(dialog.destination.get()))
			throw new SQLException("Las cuentas origen y destino deben ser distintas.");
	}
}
