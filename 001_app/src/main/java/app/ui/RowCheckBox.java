/*
 * Grid cell control for column kind 3, whose preferred height is one pixel under its superclass's.
 */
package app.ui;

import java.awt.Dimension;

class RowCheckBox extends DateField
{
	final GridPanel owner;

	RowCheckBox(GridPanel owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();

		d.height--;

		return d;
	}
}
