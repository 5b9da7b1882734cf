/*
 * Enter-icon label heading the grid's pager column; its minimum and preferred heights ignore the
 * icon and are pinned to one pixel under the grid's header height.
 */
package app.ui;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JLabel;

class HeaderLabel extends JLabel
{
	final GridPanel owner;

	HeaderLabel(GridPanel owner, Icon icon)
	{
		super(icon);
		this.owner = owner;
	}

	@Override
	public Dimension getMinimumSize()
	{
		Dimension d = super.getMinimumSize();

		d.height = owner.headerHeight() - 1;

		return d;
	}

	@Override
	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();

		d.height = owner.headerHeight() - 1;

		return d;
	}
}
