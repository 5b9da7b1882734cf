/*
 * Image panel built from a field spec that always reports its minimum size as its preferred size.
 */
package app.ui;

import java.awt.Dimension;

class MinimumSizeComponent extends ImagePanel
{
	/* Constructor */

	MinimumSizeComponent(FieldSpec fieldSpec)
	{
		super(fieldSpec.row, fieldSpec.length);
	}

	/* Public methods */

	@Override
	public Dimension getPreferredSize()
	{
		return getMinimumSize();
	}
}
