/*
 * Control for plain text columns of kind 1, built from the column width; its preferred height is
 * one pixel shorter.
 */
package app.ui;

import java.awt.Dimension;

class RowTextField extends CodeTextField
{
	final GridPanel owner;

	RowTextField(GridPanel owner, int column)
	{
		super(column);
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
