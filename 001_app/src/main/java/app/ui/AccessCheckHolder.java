/*
 * Binds one value to the editor's password field and access checkbox. Setting a non-null value
 * ticks the box. Reading returns the password only while the box is ticked, otherwise null.
 */
package app.ui;

import lib.util.SimpleHolder;

/**
 * Activación de la clave de acceso.
 */
class AccessCheckHolder extends SimpleHolder
{
	final UsersWindow window;
	final UserEditor editor;

	AccessCheckHolder(UserEditor dialog, UsersWindow program)
	{
		editor = dialog;
		window = program;
	}

	@Override
	public void set(Object value)
	{
		editor.passwordField.set(value);
		editor.accessCheck.setSelected(value != null);
	}

	@Override
	public Object get()
	{
		return editor.accessCheck.isSelected() ? editor.passwordField.get() : null;
	}
}
