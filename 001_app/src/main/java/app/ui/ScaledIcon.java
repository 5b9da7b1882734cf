/*
 * An icon of a given size that draws by calling its source's drawIcon.
 */
package app.ui;

import java.awt.Graphics2D;

class ScaledIcon extends ScalableIcon 
{
	final ScalableIcon source;

	ScaledIcon(ScalableIcon source, int w, int h) 
	{
		super(w, h);
		this.source = source;
	}

	@Override
	protected void drawIcon(Graphics2D g) 
	{
		source.drawIcon(g);
	}
}
