/*
 * Date field whose preferred height is one pixel less than DateField's.
 */
package app.ui;

import java.awt.Dimension;

class TallPreferredComponent extends DateField
{
	/* Public methods */

	@Override
	public Dimension getPreferredSize()
	{
		Dimension dim = super.getPreferredSize();

		dim.height--;
		return dim;
	}
}
