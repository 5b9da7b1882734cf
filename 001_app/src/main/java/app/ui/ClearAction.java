/*
 * Clears the dialog after the user confirms it, holding a wait overlay and logging any failure
 * instead of letting it escape.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Acción ejecutada cuando se limpia el diálogo.
 */
class ClearAction implements ActionListener
	{
	final DbDialog propietario;
	
	ClearAction(DbDialog propietario)
		{ this.propietario = propietario; }
	
	@Override
	public void actionPerformed(ActionEvent evt)
		{
		WaitOverlay bloqueo = new WaitOverlay(propietario.getApp());
		// The overlay is released in finally, so it also goes away when the user declines.
		try
			{
			if (!propietario.confirmarLimpiar())
				return;

			propietario.clearAll();
			}
		catch (Throwable ex)
			{ propietario.logError(ex); }
		finally
			{ bloqueo.release(); }
		}
	}
