/*
 * Grid cell control for column kind 5, built from the column width and lookup length, one pixel
 * shorter than its superclass.
 */
package app.ui;

import java.awt.Dimension;

class RowLookupField extends DecimalField
{
	final GridPanel owner;

	RowLookupField(GridPanel owner, int column, int length)
	{
		super(column, length);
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
