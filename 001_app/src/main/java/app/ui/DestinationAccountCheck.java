package app.ui;

import java.sql.SQLException;

class DestinationAccountCheck extends ActionBase2
{
	final AccountMovChange parent;
	final int length;
	final AccountChangeDialog dialog;

	DestinationAccountCheck(AccountChangeDialog com, AppContext context,
		AccountMovChange program, int level)
	{
		super(context);
		dialog = com;
		parent = program;
		length = level;
	}

	@Override
	public void close3() throws SQLException
	{
		// The text length must equal the movement level; for example, level 8 accepts only
		// 8-character accounts.
		if (dialog.destination.getText().length() != length)
			throw new SQLException("La cuenta destino debe ser de movimiento.");
	}
}
