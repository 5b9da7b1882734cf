/*
 * Draws a small form picture in a 22-by-22 drawing space. The letters F, R and M are drawn in red,
 * yellow and green with a 1.1 stroke. Below them are two rows of thin blue glyphs, and each row
 * ends in a white box like an empty input field.
 */
package app.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

class FormIcon extends ScalableIcon {

    FormIcon() {
        super(22, 22);
        rerender(18, 18);
    }

    @Override
    protected void drawIcon(Graphics2D g2) {
        // This stroke is used for the three letters; the glyph rows below switch to a thinner one.
        g2.setStroke(new BasicStroke(1.1f));

        // 'F'
        g2.setColor(new Color(192, 0, 0));
        g2.drawLine(3, 2, 7, 2);
        g2.drawLine(3, 5, 7, 5);
        g2.drawLine(3, 2, 3, 8);

        // 'R'
        g2.setColor(new Color(192, 192, 0));
        g2.drawLine(9, 2, 9, 8);
        g2.drawLine(9, 2, 12, 2);
        g2.drawLine(9, 5, 12, 5);
        g2.drawLine(13, 3, 13, 4);
        g2.drawLine(11, 5, 13, 8);
        // The two quarter arcs are stacked one unit apart, one sweeping 0 to 90 degrees and the
        // other 0 to -90. Together they round the right side of the R's bowl between its two
        // horizontal bars.
        g2.drawArc(11, 2, 2, 2, 0, 90);
        g2.drawArc(11, 3, 2, 2, 0, -90);

        // 'M'
        g2.setColor(new Color(0, 192, 0));
        g2.drawLine(15, 8, 15, 2);
        g2.drawLine(15, 2, 17, 5);
        g2.drawLine(17, 5, 19, 2);
        g2.drawLine(19, 2, 19, 8);

        // Etiquetas.
        g2.setColor(new Color(0, 0, 192));
        // The half-width stroke keeps the tiny glyphs, about three pixels tall, from merging into
        // solid blocks.
        g2.setStroke(new BasicStroke(0.5f));
        // First glyph row, from y 11 to 14; the second row below runs from y 16 to 19.
        g2.drawLine(2, 12, 2, 13);
        g2.drawArc(2, 11, 2, 2, 90, 90);
        g2.drawLine(3, 11, 4, 11);
        g2.drawArc(2, 12, 2, 2, 180, 90);
        g2.drawLine(3, 14, 4, 14);
        g2.drawLine(5, 12, 5, 13);
        g2.drawLine(7, 12, 7, 13);
        g2.drawArc(5, 11, 2, 2, 0, 180);
        g2.drawArc(5, 12, 2, 2, 0, -180);
        g2.drawLine(8, 11, 8, 14);
        g2.drawLine(8, 11, 9, 11);
        g2.drawLine(8, 14, 9, 14);
        g2.drawLine(10, 12, 10, 13);
        g2.drawArc(8, 11, 2, 2, 0, 90);
        g2.drawArc(8, 12, 2, 2, 0, -90);
        g2.drawLine(2, 16, 2, 19);
        g2.drawLine(2, 16, 4, 19);
        g2.drawLine(4, 19, 4, 16);
        g2.drawLine(5, 17, 5, 18);
        g2.drawLine(7, 17, 7, 18);
        g2.drawArc(5, 16, 2, 2, 0, 180);
        g2.drawArc(5, 17, 2, 2, 0, -180);
        g2.drawLine(8, 16, 8, 19);
        g2.drawLine(8, 16, 9, 18);
        g2.drawLine(9, 18, 10, 16);
        g2.drawLine(10, 16, 10, 19);

        // Casilleros.
        g2.setColor(Color.white);
        // drawRect reaches one pixel further right and down than fillRect with the same arguments.
        // The pair therefore paints a solid 9-by-4 white area starting at (12,11).
        g2.fillRect(12, 11, 8, 3);
        g2.drawRect(12, 11, 8, 3);
        g2.fillRect(12, 16, 8, 3);
        g2.drawRect(12, 16, 8, 3);
    }

}
