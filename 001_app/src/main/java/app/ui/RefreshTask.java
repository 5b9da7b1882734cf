/*
 * Before the commit, reruns the dialog's foreign keys, then its bound actions, then its extra
 * tasks, in that order.
 */
package app.ui;

import java.sql.SQLException;
import java.util.Iterator;

class RefreshTask extends BackgroundTask 
	{
	final DbDialog propietario;
	
	RefreshTask(DbDialog propietario, MessageHandler manejador)
		{
		super(manejador);
		this.propietario = propietario;
		}

	@Override
	public void perform() throws SQLException
		{ 
		if (propietario.referencias != null)
			{
			for (Iterator i=propietario.referencias.iterator(); i.hasNext();)
				{
				ForeignKey p = (ForeignKey)i.next();
				// execute throws when a key with a suggestion is not found, which stops the
				// remaining steps.
				p.execute();
				}
			}

		if (propietario.enlaces != null)
			FormHelper.runActions(propietario.enlaces);
		
		if (propietario.tareas != null)
			for (Iterator i=propietario.tareas.iterator(); i.hasNext();)
				((BackgroundTask)i.next()).perform();
		}
	}
