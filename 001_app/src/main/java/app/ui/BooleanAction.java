package app.ui;

import java.sql.SQLException;

/**
 * Es ejecutada por el evento de verificación.
 * 
 * <p>Comprueba la clave ajena contra la base de datos.</p>
 * 
 * @see ForeignKey
 */
class BooleanAction extends FieldVerifier 
	{
	final DbDialog propietario;
	
	final boolean sugerir;
	
	final ForeignKey foreignKey;

	BooleanAction(ForeignKey foreignKey, DbDialog propietario, boolean sugerir)
		{
		this.foreignKey = foreignKey;
		this.propietario = propietario;
		this.sugerir = sugerir;
		}

	@Override
	public boolean verify(boolean modificar)
		{
		boolean comprobado;

		try
			{ comprobado = foreignKey.run(); }
		catch (SQLException ex)
			{
			// A SQL error rejects the value. It is reported but not rethrown.
			foreignKey.propietario.logError(ex);
			return false;
			}
		
		// The message is shown only on a user edit, at the last key column, and when a message
		// exists. A not-found key without a message is accepted.
		if (modificar && !comprobado && sugerir && foreignKey.errorMessage != null)
			{
			Dialogs.showMessage(foreignKey.propietario, "Error",
					"No se ha encontrado: " + foreignKey.errorMessage,
					"Aceptar", Dialogs.ERROR);
			return false;
			}
		
		return true;
		}
	}
