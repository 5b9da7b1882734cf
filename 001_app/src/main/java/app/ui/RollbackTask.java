package app.ui;

import java.sql.SQLException;

class RollbackTask extends BackgroundTask 
	{
	final DbDialog propietario;
	
	RollbackTask(DbDialog propietario, MessageHandler manejador)
		{
		super(manejador);
		this.propietario = propietario;
		}

	@Override
	public void close3() throws SQLException
		{ propietario.conexión.rollback(); }
	}
