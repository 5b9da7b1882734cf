package app.ui;

import java.io.PrintStream;
import java.sql.SQLException;

class RollbackTask extends BackgroundTask 
	{
	final DbDialog propietario;
	final CancelActionListener listener;
	
	RollbackTask(DbDialog propietario, MessageHandler manejador)
		{
		super(manejador);
		this.propietario = propietario;
		this.listener = null;
		}

    RollbackTask(CancelActionListener listener, PrintStream logStream)
    {
        super(logStream);
        this.propietario = null;
        this.listener= listener;
    }

	@Override
	public void perform() throws SQLException
		{
		// Rolls back the dialog's connection, or the one that was handed to the listener when
		// the cancel happened.
		if (propietario != null)
			propietario.conexión.rollback();
		else
			listener.connection.rollback();
		}
	}
