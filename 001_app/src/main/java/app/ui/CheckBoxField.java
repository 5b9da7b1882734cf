/*
 * Shows a Boolean in a one-character centered text field: true is written as "X" and false as
 * empty, and reading back turns "X" into TRUE and anything else into FALSE.
 */
package app.ui;

import java.awt.Dimension;

import javax.swing.SwingConstants;

class CheckBoxField extends CodeTextField
{
	/* Constructor */

	CheckBoxField()
	{
		super(1);
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	/* Public methods */

	@Override
	public Dimension getPreferredSize()
	{
		Dimension dim = super.getPreferredSize();

		dim.height--;
		return dim;
	}

	@Override
	public void set(Object value)
	{
		// Null is treated as false.
		super.set(value != null && ((Boolean) value).booleanValue() ? "X" : "");
	}

	@Override
	public Object get()
	{
		return "X".equals(super.get()) ? Boolean.TRUE : Boolean.FALSE;
	}
}
