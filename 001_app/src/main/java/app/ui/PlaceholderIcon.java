package app.ui;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Stand-in drawing for the generated icons that have no drawing of their own: a plain frame in
 * an 18 by 18 design grid, rendered at the size given.
 */
class PlaceholderIcon extends ScalableIcon
{
    PlaceholderIcon(int size)
    {
        super(18, 18);
        rerender(size, size);
    }

    @Override
    protected void drawIcon(Graphics2D g2)
    {
        g2.setColor(new Color(0, 0, 128));
        g2.drawRoundRect(3, 3, 12, 12, 3, 3);
    }
}
