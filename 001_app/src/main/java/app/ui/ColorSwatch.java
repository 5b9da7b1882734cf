/*
 * Shows a colour stored as a 24-bit RGB integer and paints it inset over a background that follows
 * the grid's selection colour.
 */
package app.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;

import lib.util.Holder;

class ColorSwatch extends JComponent implements Holder {
    private Color color;

    @Override
    public Object get() {
        // getRGB includes the alpha byte; it is masked off so set(0x00FF00) reads back as 0x00FF00.
        return color == null ? null : color.getRGB() & 0xFFFFFF;
    }

    @Override
    public void set(Object info) {
        // Expects an Integer, and new Color(int) ignores the top byte, so the swatch is opaque.
        color = info == null ? null : new Color((Integer)info);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g)  {
        Color       saveColor = g.getColor();
        Rectangle   bounds = getBounds();
        
        // Only an exact match with the selection background keeps it, and any other background
        // paints as disabled.
        if (BrowsePanel.selectionBackground.equals(getBackground())) {
            g.setColor(BrowsePanel.selectionBackground);
        } else {
            g.setColor(BrowsePanel.disabledBackground);
        }
        
        g.fillRect(0, 0, bounds.width, bounds.height);

        if (null != color) {
            g.setColor(color);
            // Leaves 2 pixels top and left and 1 pixel right and bottom, so a 20x10 swatch fills
            // 17x7 starting at (2,2).
            g.fillRect(2, 2, bounds.width - 3, bounds.height - 3);
        }

        g.setColor(saveColor);
    }
}
