/*
 * Fails with a MissingFieldException carrying the given message when the checked holder is empty.
 */
package app.ui;

class RequiredCheckTask extends BackgroundTask 
	{
	final DbDialog propietario;
	
	final lib.util.Holder p;
	
	final String error;
	
	RequiredCheckTask(DbDialog propietario,
			MessageHandler manejador, lib.util.Holder p, String error)
		{
		super(manejador);
		this.propietario = propietario;
		this.p = p;
		this.error = error;
		}

	@Override
	public void perform() throws MissingFieldException
		{ 
		Object valor = p.get();
		// Only a null value counts as missing here.
		if (valor == null)
			throw new MissingFieldException(error);
		}
	}
