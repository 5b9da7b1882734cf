package app.ui;

/**
 * Per-paint state handed down the element tree. A context is made for one page: create() for a
 * printer or PDF page, current() for the screen.
 */
public class RenderContext
{
  /**
   * PdfGraphics2D has no glyph vectors, so print and PDF contexts draw text with drawString. The
   * screen draws glyph vectors laid out with the measuring font context.
   */
  private final boolean glyphRendering, stringRendering;
  /**
   * Set by a Group with its own visibility; it stays in effect for the elements painted after it.
   */
  private boolean visible = true;
  /**
   * True draws images in colour, false their grayscale copy. Set by a page with a colour origin.
   */
  private boolean originalImages = true;

  private RenderContext(boolean glyphRendering, boolean stringRendering)
  {
    this.glyphRendering = glyphRendering;
    this.stringRendering = stringRendering;
  }

  /**
   * A fresh context for a printed or exported page.
   */
  public static RenderContext create()
  {
    return new RenderContext(false, true);
  }

  /**
   * The context for painting on screen.
   */
  public static RenderContext current()
  {
    return new RenderContext(true, false);
  }

  public boolean isGlyphRendering()
  {
    return glyphRendering;
  }

  public boolean isStringRendering()
  {
    return stringRendering;
  }

  public void setVisible(boolean visible)
  {
    this.visible = visible;
  }

  public boolean isVisible()
  {
    return visible;
  }

  public void setOriginalImages(boolean originalImages)
  {
    this.originalImages = originalImages;
  }

  public boolean usesOriginalImages()
  {
    return originalImages;
  }
}
