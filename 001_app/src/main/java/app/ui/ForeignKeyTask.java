/*
 * Reruns each foreign key lookup of the dialog in a background task started by
 * DbDialog.commitTask.
 */
package app.ui;

import java.sql.SQLException;

/**
 * @see DbDialog#commitTask()
 */
class ForeignKeyTask extends BackgroundTask 
	{
	final DbDialog propietario;
	
	ForeignKeyTask(DbDialog propietario, MessageHandler manejador)
		{
		super(manejador);
		this.propietario = propietario;
		}

	@Override
	public void perform() throws SQLException
		{ propietario.runForeignKeys(); }
	}
