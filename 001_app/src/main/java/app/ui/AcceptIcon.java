/*
 * Draws a check mark as one six-point polygon in the icon's 16-by-16 drawing space, filled light
 * blue and outlined in navy.
 */
package app.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;

class AcceptIcon extends ScalableIcon {

    protected AcceptIcon() {
        super(16, 16);
        rerender(18, 18);
    }

    @Override
    protected void drawIcon(Graphics2D g2) {
        // The points run from the left tip down to the bottom corner and up to the right tip, then
        // come back along an edge four units lower, so the stroke has the same thickness all
        // along.
        Polygon shape = new Polygon();
        shape.addPoint(2, 6);
        shape.addPoint(6, 10);
        shape.addPoint(14, 2);
        shape.addPoint(14, 6);
        shape.addPoint(6, 14);
        shape.addPoint(2, 10);

        g2.setColor(new Color(154, 171, 239));
        g2.fillPolygon(shape);
        g2.setColor(new Color(0, 0, 128));
        g2.drawPolygon(shape);
    }

}
