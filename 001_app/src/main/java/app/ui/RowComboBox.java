/*
 * Grid cell control for column kind 4, whose preferred height is one pixel under its superclass's.
 */
package app.ui;

import java.awt.Dimension;

class RowComboBox extends TimeField
{
	final GridPanel owner;

	RowComboBox(GridPanel owner)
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
