package app.ui;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Rectangle;

/**
 * A styled box of a page, for an address or a note: it keeps insets from its cell, spacing from
 * the cells to its right and below, a fill with rounded corners, and padding around the text that
 * blocks made by createTextBlock hold.
 */
public class PageLayout extends Element
{
  private Insets insets = new Insets(0, 0, 0, 0);
  private Insets padding = new Insets(0, 0, 0, 0);
  private int hSpacing, vSpacing, arcWidth, arcHeight;
  private Color fill;

  public PageLayout()
  {
  }

  public PageLayout(Rectangle bounds)
  {
    super(bounds);
  }

  public PageLayout(int x, int y, int width, int height)
  {
    super(x, y, width, height);
  }

  public void setInsets(int top, int left, int bottom, int right)
  {
    insets = new Insets(top, left, bottom, right);
  }

  public void setPadding(int top, int left, int bottom, int right)
  {
    padding = new Insets(top, left, bottom, right);
  }

  /**
   * Space kept free towards the next cell on the right (h) and below (v).
   */
  public void setSpacing(int h, int v)
  {
    hSpacing = h;
    vSpacing = v;
  }

  public void setFill(Color fill)
  {
    this.fill = fill;
  }

  public void setArc(int width, int height)
  {
    arcWidth = width;
    arcHeight = height;
  }

  /**
   * The box: the bounds less the insets and the spacing.
   */
  private Rectangle getBox()
  {
    Rectangle b = getBounds();
    return new Rectangle(b.x + insets.left, b.y + insets.top, b.width - insets.left - insets.right - hSpacing, b.height - insets.top - insets.bottom - vSpacing);
  }

  /**
   * A text block over the box's padded content area.
   */
  public TextBlock createTextBlock()
  {
    Rectangle box = getBox();
    return new TextBlock(new Rectangle(box.x + padding.left, box.y + padding.top, box.width - padding.left - padding.right, box.height - padding.top - padding.bottom), FontStyles.VAR_10);
  }

  public Element toElement()
  {
    Rectangle box = getBox();
    return new BoxItem(box.x, box.y, box.width, box.height, fill, null, arcWidth, arcHeight);
  }
}
