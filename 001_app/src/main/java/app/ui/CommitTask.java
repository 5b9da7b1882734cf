/*
 * Commits the dialog's JDBC connection in a background task; AcceptAction reaches it through
 * DbDialog.commit after the calculations.
 */
package app.ui;

import java.sql.SQLException;

class CommitTask extends BackgroundTask
	{
	final DbDialog propietario;
	
	CommitTask(DbDialog propietario, MessageHandler manejador)
		{
		super(manejador);
		this.propietario = propietario;
		}

	@Override
	public void perform() throws SQLException
		{
		System.out.println("Confirmando...");
		propietario.conexión.commit();
		}
	}
