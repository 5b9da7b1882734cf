/*
 * Decimal field built from a field spec's row and length, with a preferred height one pixel less
 * than DecimalField's.
 */
package app.ui;

import java.awt.Dimension;

class TallTextComponent extends DecimalField
{
	/* Constructor */

	TallTextComponent(FieldSpec fieldSpec)
	{
		super(fieldSpec.row, fieldSpec.length);
	}

	/* Public methods */

	@Override
	public Dimension getPreferredSize()
	{
		Dimension dim = super.getPreferredSize();

		dim.height--;
		return dim;
	}
}
