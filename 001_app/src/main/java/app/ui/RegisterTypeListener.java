package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/// <remarks>
/// Automatically sets title according to the register type chosen.
/// </remarks>
class RegisterTypeListener implements ChangeListener
{	final VatRegisterReport owner;
	final VatRegisterOptionsDialog dialog;
	
	RegisterTypeListener (VatRegisterOptionsDialog dialog, VatRegisterReport master)
	{	this.dialog= dialog;
		this.owner= master;
	}

	@Override
	public void stateChanged (ChangeEvent evt)
	{	dialog.title.set ("Registro de "+ dialog.registerType.get ());
	}
}
