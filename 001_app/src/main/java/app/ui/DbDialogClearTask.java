/*
 * Background task that returns the owning dialog's values to their defaults by calling
 * clearToDefaults.
 */
package app.ui;

import java.sql.SQLException;

/**
 * Limpia los valores del diálogo.
 * 
 * @see DbDialog#clearAll()
 */
class DbDialogClearTask extends BackgroundTask 
	{
	final DbDialog propietario;
	
	DbDialogClearTask(DbDialog propietario, MessageHandler manejador)
		{
		super(manejador);
		this.propietario = propietario;
		}

	/**
	 * An SQLException from clearToDefaults propagates out of perform.
	 */
	@Override
	public void perform() throws SQLException
		{ propietario.clearToDefaults(); }
	}
