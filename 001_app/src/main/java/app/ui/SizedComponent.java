package app.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

/**
 * A cross (delete, exit) drawn in an 18 by 18 design grid, rendered at the size given.
 */
class SizedComponent extends ScalableIcon
{
    SizedComponent()
    {
        this(18);
    }

    SizedComponent(int size)
    {
        super(18, 18);
        rerender(size, size);
    }

    @Override
    protected void drawIcon(Graphics2D g2)
    {
        g2.setStroke(new BasicStroke(2.0f));
        g2.setColor(new Color(192, 0, 0));
        g2.drawLine(4, 4, 14, 14);
        g2.drawLine(4, 14, 14, 4);
    }
}
