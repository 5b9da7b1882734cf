package app.ui;

import java.sql.SQLException;

class OriginDestinationCheck extends ActionBase2
{
	final AccountMovChange parent;
	final AccountChangeDialog dialog;

	OriginDestinationCheck(AccountChangeDialog com, AppContext context,
		AccountMovChange program)
	{
		super(context);
		dialog = com;
		parent = program;
	}

	@Override
	public void close3() throws SQLException
	{
		// Equal accounts are rejected. The origin must be non-null here, or equals throws
		// NullPointerException.
		if (dialog.origin.get().equals(dialog.destination.get()))
			throw new SQLException("Las cuentas origen y destino deben ser distintas.");
	}
}
