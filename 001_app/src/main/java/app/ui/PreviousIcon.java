/*
 * Draws a triangle with its tip at (6,9) and its base at x 12, so the tip is on the left. Turning
 * on vertical rotates it a quarter turn, and turning off pointsRight mirrors it horizontally.
 * Vertical icons are set up at 12 pixels instead of 18.
 */
package app.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;

class PreviousIcon extends ScalableIcon {

    private boolean pointsRight;

    private boolean vertical;

    PreviousIcon() {
        this(true, false);
    }

    PreviousIcon(boolean pointsRight, boolean vertical) {
        super(18, 18);
        this.pointsRight = pointsRight;
        this.vertical = vertical;
        int size = vertical ? 12 : 18;
        rerender(size, size);
    }

    @Override
    protected void drawIcon(Graphics2D g2) {

        // Rotar ícono y mover; o reflejar y mover de vuelta.
        if (vertical) {
            // In screen coordinates, with y pointing down, the rotation plus the shift maps (x,y)
            // to (height - y, x). With height 18 the tip (6,9) moves to (9,6), so the triangle
            // points up.
            g2.rotate(Math.PI / 2);
            g2.translate(0, -height);
        }
        if (!pointsRight) {
            // The flip plus the shift maps x to width - x. With width 18 the tip moves from x 6 to
            // x 12, so it points right.
            g2.scale(-1, 1);
            g2.translate(-width, 0);
        }
        Polygon shape = new Polygon();
        shape.addPoint(6, 9);
        shape.addPoint(12, 3);
        shape.addPoint(12, 15);

        g2.setColor(new Color(154, 171, 239));
        g2.fillPolygon(shape);
        g2.setColor(new Color(0, 0, 128));
        g2.drawPolygon(shape);
    }

}
