/*
 * Background check that throws a SQL exception unless the destination text length equals the given
 * level. For example, level 8 accepts only 8 characters.
 */
package app.ui;

import java.sql.SQLException;

class DestinationAccountCheck extends BackgroundTask
{
	final AccountMovChange parent;
	final int length;
	final AccountChangeDialog dialog;

	DestinationAccountCheck(AccountChangeDialog com, MessageHandler context,
		AccountMovChange program, int level)
	{
		super(context);
		dialog = com;
		parent = program;
		length = level;
	}

	@Override
	public void perform() throws SQLException
	{
		if (dialog.destination.getText().length() != length)
			throw new SQLException("La cuenta destino debe ser de movimiento.");
	}
}
