/*
 * Grid cell control for column kind 0, built from the column's width, one pixel shorter than its
 * superclass.
 */
package app.ui;

import java.awt.Dimension;

class RowLabelField extends IntegerField
{
	final GridPanel owner;

	RowLabelField(GridPanel owner, int length)
	{
		super(length);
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
