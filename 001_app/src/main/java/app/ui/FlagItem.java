package app.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;

/**
 * Arrow to the first or last item: a triangle with a bar at its tip. The flags work as in
 * PreviousIcon: without pointsRight the drawing is mirrored, and vertical turns it a quarter.
 */
class FlagItem extends ScalableIcon
{
    private boolean pointsRight;
    private boolean vertical;

    FlagItem()
    {
        this(true, false);
    }

    FlagItem(boolean pointsRight, boolean vertical)
    {
        super(18, 18);
        this.pointsRight = pointsRight;
        this.vertical = vertical;
        int size = vertical ? 12 : 18;
        rerender(size, size);
    }

    @Override
    protected void drawIcon(Graphics2D g2)
    {
        if (vertical)
        {
            g2.rotate(Math.PI / 2);
            g2.translate(0, -height);
        }
        if (!pointsRight)
        {
            g2.scale(-1, 1);
            g2.translate(-width, 0);
        }
        Polygon shape = new Polygon();
        shape.addPoint(7, 9);
        shape.addPoint(13, 3);
        shape.addPoint(13, 15);

        g2.setColor(new Color(154, 171, 239));
        g2.fillPolygon(shape);
        g2.fillRect(4, 3, 2, 12);
        g2.setColor(new Color(0, 0, 128));
        g2.drawPolygon(shape);
        g2.drawRect(4, 3, 2, 12);
    }
}
