package app.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Convertir Enter en una pulsación del botón Aceptar.
 */
class EnterKeyListener extends KeyAdapter
	{
	final DbDialog propietario;
	
	EnterKeyListener(DbDialog propietario)
		{ this.propietario = propietario; }
	
	/**
	 * Ignora el Enter ya tratado por otros componentes.
	 */
	@Override
	public void keyPressed(KeyEvent evt)
		{
		// El Enter puede venir de un combo, área de texto, etc.
		if (evt.isConsumed())
			return;
		// Sólo Enter sin modificadores.
		if (evt.getModifiers() != 0)
			return;
		if (evt.getKeyCode() != KeyEvent.VK_ENTER)
			return;
		
		// The event is consumed before clicking, so later listeners ignore this Enter.
		evt.consume();
		propietario.clickAccept();
		}
	}
