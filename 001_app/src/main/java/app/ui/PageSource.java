/*
 * Base for a numbered series of pages: subclasses return a PageFrame per index from pageAt, which
 * PagePrinter calls counting from 1 until it gets null. Bounds are copied in and may be null, in
 * which case getSize, copyBounds and createElement throw NullPointerException.
 */
package app.ui;

import java.awt.Dimension;
import java.awt.Rectangle;

public abstract class PageSource
{
  private Rectangle bounds;
  private int index;

  public PageSource(Rectangle bounds)
  {
    if(bounds == null)
    {
      this.bounds = null;
    }

    else
    {
      this.bounds = new Rectangle(bounds);
    }

    index = 0;
  }

  public Rectangle getBounds()
  {
    return bounds;
  }

  public void setIndex(int n)
  {
    index = n;
  }

  public int getIndex()
  {
    return index;
  }

  public Dimension getSize()
  {
    Rectangle bounds = getBounds();
    return new Dimension(bounds.width, bounds.height);
  }

  public Rectangle copyBounds()
  {
    return new Rectangle(getBounds());
  }

  public PageFrame createElement()
  {
    return new PageFrame(getBounds());
  }

  public abstract PageFrame pageAt(int index);

  public PdfDocument getEffect()
  {
    return null;
  }

  public PdfDocument applyEffect(PdfDocument document)
  {
    return null;
  }

  public void reset()
  {
  }
}
