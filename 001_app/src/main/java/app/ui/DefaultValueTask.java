/*
 * Sets a holder to a default value, but only while the holder is still null, so a value already
 * entered stays.
 */
package app.ui;

class DefaultValueTask extends BackgroundTask
	{
	final DbDialog propietario;
	
	final lib.util.Holder p;

	final Object valor;

	DefaultValueTask(DbDialog propietario, MessageHandler manejador,
			lib.util.Holder p, Object valor)
		{
		super(manejador);
		this.propietario = propietario;
		this.p = p;
		this.valor = valor;
		}

	@Override
	public void perform()
		{
		Object o = p.get();
		if (o != null)
			return;
		o = valor;
		// A Holder default is read now, copying that field's current value.
		if (o instanceof lib.util.Holder)
			o = ((lib.util.Holder)o).get();
		p.set(o);
		}
	}
