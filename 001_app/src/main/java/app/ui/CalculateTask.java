/*
 * Runs the owning dialog's calculateTask hook in a background task; DbDialog.init starts it during
 * accept, before the commit.
 */
package app.ui;

import java.sql.SQLException;

class CalculateTask extends BackgroundTask
	{
	final DbDialog propietario;

	CalculateTask(DbDialog propietario, MessageHandler manejador)
		{
		super(manejador);
		this.propietario = propietario;
		}

	@Override
	public void perform() throws SQLException
		{
		System.out.println("Calculando...");
		propietario.calculateTask();
		}
	}
