package app.ui;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;

/**
 * Approximate font metrics for the PDF type 1 fonts used in text drawing.
 */
public class PdfFontMetrics extends FontMetrics {

    private int lineHeight;

    private int ascent;

    /**
     * Shared by all instances: identity transform, antialiased, fractional metrics.
     */
    private static FontRenderContext fontRenderContext = new FontRenderContext(null, true, true);

    /**
     * Constructor.
     * @param font   the font of which to get the metrics.
     */
    public PdfFontMetrics(Font font)
    {
        super(font);
        // Integer arithmetic: size 10 gives 14, size 11 gives 15 (154 / 10).
        lineHeight = font.getSize() * 14 / 10;
        GlyphVector glyphVector = font.createGlyphVector(fontRenderContext, "0");
        Rectangle2D stringBounds = glyphVector.getVisualBounds();
        // Ascent is the visual height of "0", truncated; getLeading returns the rest of
        // lineHeight.
        ascent = (int) stringBounds.getHeight();

    }

    // inherit javadoc getAscent
    public int getAscent()
    {
        return ascent;
    }

    // inherit javadoc getLeading
    public int getLeading()
    {
        return lineHeight - ascent;
    }

    // inherit javadoc getMaxAdvance
    public int getMaxAdvance()
    {
        return -1; // we just don't know.
    }

    // inherit javadoc charWidth
    public int charWidth(char aChar)
    {
        return charsWidth(new char[] { aChar }, 0, 1);
    }

    // inherit javadoc charsWidth
    public int charsWidth(char[] chars, int offset, int length)
    {

        double width =
                font.getStringBounds(chars, offset, offset + length, fontRenderContext).getWidth();
        // Adds one before truncating, so 12.0 becomes 13 and 12.3 also becomes 13.
        return (int) (width + 1);
    }

}
