package app.ui;

import java.awt.Rectangle;

/**
 * A cell of a Section that only takes a place; after layout its area tells where a page puts its
 * own content (a table, a field, the tax boxes).
 */
public class Letterhead extends Element
{
  public Letterhead()
  {
  }

  public Rectangle getContentArea()
  {
    return new Rectangle(getBounds());
  }
}
