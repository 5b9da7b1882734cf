/*
 * Empty border with 8-pixel insets on each side that paints a rounded rectangle in
 * UiHelper.borderGrey just inside its edge. When a caption is given, it paints it as a JLabel at
 * the top-left and enlarges the top inset by the label's minimum height. getSpacing reports the
 * summed insets plus the caption width.
 */
package app.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class LabeledBorder extends EmptyBorder
{
    private JLabel label;

    public LabeledBorder()
    {
        super(8, 8, 8, 8);
    }

    public LabeledBorder(String s)
    {
        this();
        if(s != null)
        {
            label = new JLabel(s);
            // top is EmptyBorder's protected inset field; growing it pushes the content below the
            // caption, e.g. a 16-pixel label gives a top inset of 24.
            top += label.getMinimumSize().height;
        }
    }

    public Dimension getSpacing(Component component)
    {
        Insets insets = getBorderInsets(component);
        Dimension dimension = new Dimension(insets.right + insets.left, insets.top + insets.bottom);
        // Adding the caption width means the reported spacing covers the whole label text.
        if(label != null)
            dimension.width += label.getMinimumSize().width;
        return dimension;
    }

    @Override
    public void paintBorder(Component component, Graphics graphics, int i, int j, int k, int l)
    {
        // Drawing uses coordinates local to the border. The translation, colour and antialiasing
        // hint are restored at the end because the same Graphics is used for the rest of the
        // component's painting.
        graphics.translate(i, j);
        Color color = graphics.getColor();
        Graphics2D graphics2d = (Graphics2D)graphics;
        Object oldAntialiasing = graphics2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        if(label != null)
        {
            Dimension dimension = label.getMinimumSize();
            // SwingUtilities.paintComponent draws the label at (8,7) without adding it to the
            // component as a child.
            SwingUtilities.paintComponent(graphics, label, (Container)component, 8, 7, dimension.width, dimension.height);
        }
        graphics2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setColor(UiHelper.borderGrey);
        // The rectangle is offset by 2 pixels and shrunk by 5 so the outline with its 8-pixel arcs
        // stays inside the k by l area.
        graphics.drawRoundRect(2, 2, k - 5, l - 5, 8, 8);
        graphics.setColor(color);
        graphics.translate(-i, -j);
        graphics2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
    }
}
