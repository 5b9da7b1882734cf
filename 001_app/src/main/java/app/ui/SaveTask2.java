package app.ui;

import java.sql.SQLException;

/**
 * Limpia los valores del diálogo.
 * 
 * @see DbDialog#clearAll()
 */
class SaveTask2 extends BackgroundTask 
	{
	final DbDialog propietario;
	
	SaveTask2(DbDialog propietario, MessageHandler manejador)
		{
		super(manejador);
		this.propietario = propietario;
		}

	@Override
	public void perform() throws SQLException
		{ propietario.saveAll(); }
	}
