/*
 * Wraps one component in a BorderLayout panel whose preferred size is widened or heightened to at
 * least the reference component's preferred width or height.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class AlignedPanel extends JPanel
{
    /**
     * Reference component to extract the alignment
     */
    private JComponent sizeReference;
    private boolean matchWidth;

    public AlignedPanel(JComponent content, JComponent reference, boolean widthMatched)
    {
        super(new BorderLayout());
        add(content);
        sizeReference = reference;
        matchWidth = widthMatched;
    }

    @Override
    public Dimension getPreferredSize()
    {
        Dimension dimension = super.getPreferredSize();
        // True stretches only the width and false only the height; the other dimension keeps the
        // content's own preferred value.
        if(matchWidth)
            dimension.width = Math.max(dimension.width, sizeReference.getPreferredSize().width);
        else
            dimension.height = Math.max(dimension.height, sizeReference.getPreferredSize().height);
        return dimension;
    }
}
