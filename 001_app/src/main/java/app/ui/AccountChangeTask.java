package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class AccountChangeTask extends DbTaskDialog
{
	final AccountChangeDialog dialog;

	AccountChangeTask(AccountChangeDialog com)
	{
		super(com.parent);
		dialog = com;
	}

	@Override
	public void execute() throws SQLException
	{
		PreparedStatement sqlSt = getConnection().prepareStatement
		(
			"CALL CUENTASMOV_CAMBIAR (?,?)"
		);

		try
		{
			// Asks the driver for one row per fetch so that progress can be shown row by row.
			sqlSt.setFetchSize(1);
			sqlSt.setObject(1, dialog.origin.get());
			sqlSt.setObject(2, dialog.destination.get());
			// The first column of each row is shown as the steps done; the loop also stops once
			// isRunning() returns false.
			ResultSet set = sqlSt.executeQuery();

			/* Revisión de pasos */
			while (isRunning() && set.next())
				setStatus("Pasos realizados:   " + set.getObject(1));
		}
		finally
		{
			sqlSt.close();
		}
	}
}
