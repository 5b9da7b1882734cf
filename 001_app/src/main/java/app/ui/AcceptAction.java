package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Acción ejecutada cuando se acepta el diálogo.
 * 
 * Revisa las claves ajenas, realiza los cálculos y confirma la transacción.
 * Si falla, se anula la transacción.
 */
class AcceptAction implements ActionListener
	{
	final DbDialog propietario;
	
	AcceptAction(DbDialog propietario)
		{ this.propietario = propietario; }
	
	@Override
	public void actionPerformed(ActionEvent evt)
		{
		// The session lock is released in finally on every path.
		WaitOverlay bloqueo = new WaitOverlay(propietario.getApp());
		try
			{
			if (!propietario.validarDiálogo())
				return;
			
			propietario.rollbackPending();
			propietario.init();
			propietario.commit();
			
			if (propietario.cerrarAlAceptar)
				{
				propietario.aceptado = true;
				propietario.closeDialog();
				}
			}
		catch (Throwable ex)
			{
			propietario.cancelWith(ex);
			return;
			}
		finally
			{
			// The rollback runs on every exit, even after a commit, so no uncommitted work
			// outlives an accept attempt.
			propietario.rollback();
			bloqueo.release();
			}
		}
	}
