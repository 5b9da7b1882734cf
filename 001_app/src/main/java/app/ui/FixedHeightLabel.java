/*
 * Icon label whose minimum and preferred heights are one pixel less than the browse panel's header
 * height; its widths come from JLabel.
 */
package app.ui;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JLabel;

class FixedHeightLabel extends JLabel
{
	final BrowsePanel owner;

	/* Constructor */

	FixedHeightLabel(BrowsePanel owner, Icon icon)
	{
		super(icon);
		this.owner = owner;
	}

	/* Public methods */

	@Override
	public Dimension getMinimumSize()
	{
		Dimension dim = super.getMinimumSize();

		// Recomputed on every call, so the label follows later changes in header height.
		dim.height = owner.headerHeight() - 1;
		return dim;
	}

	@Override
	public Dimension getPreferredSize()
	{
		Dimension dim = super.getPreferredSize();

		dim.height = owner.headerHeight() - 1;
		return dim;
	}
}
