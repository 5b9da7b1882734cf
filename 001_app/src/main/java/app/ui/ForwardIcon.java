/*
 * Draws a block arrow of seven points: a shaft from x 3 to 9, and a head from x 9 to its tip at x
 * 15 on row 9. The shape is mirrored horizontally when the arrow should point left.
 */
package app.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;

class ForwardIcon extends ScalableIcon {

    /**
     * Chooses between mirrored and unmirrored drawing; it is fixed once the object is built.
     */
    private boolean pointsRight;

    ForwardIcon() {
        this(true);
    }

    ForwardIcon(boolean pointsRight) {
        super(18, 18);
        this.pointsRight = pointsRight;
        rerender(18, 18);
    }

    @Override
    protected void drawIcon(Graphics2D g2) {
        // When pointing left, x values are measured back from the right edge. With a width of 18,
        // the tip at 15 lands at 18 - 15 = 3.
        int originX = pointsRight ? 0 : width;
        int direction = pointsRight ? 1 : -1;
        Polygon shape = new Polygon();
        shape.addPoint(originX + direction * 3, 6);
        shape.addPoint(originX + direction * 9, 6);
        shape.addPoint(originX + direction * 9, 3);
        shape.addPoint(originX + direction * 15, 9);
        shape.addPoint(originX + direction * 9, 15);
        shape.addPoint(originX + direction * 9, 12);
        shape.addPoint(originX + direction * 3, 12);

        g2.setColor(new Color(170, 255, 170));
        g2.fillPolygon(shape);
        g2.setColor(new Color(0, 0, 128));
        g2.drawPolygon(shape);
    }

}
