package app.ui;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Group that also carries insets. PagePrinter adds the right and bottom insets when sizing the
 * page content.
 */
public class Frame2 extends Group
{
  private Insets insets;

  public Frame2()
  {
    insets = new Insets(0, 0, 0, 0);
  }

  public Frame2(Rectangle bounds)
  {
    super(bounds);
    insets = new Insets(0, 0, 0, 0);
  }

  public Frame2(Dimension srcSize, Insets insets)
  {
    // For example, size 600x800 with insets of 10 on each side gives bounds (10, 10, 580, 780).
    super(insets.left, insets.top, srcSize.width - insets.left - insets.right, srcSize.height - insets.top - insets.bottom);
    // Copied so that later changes to the caller's Insets do not affect this frame.
    this.insets= new Insets(insets.top, insets.left, insets.bottom, insets.right);
  }

  public Insets getInsets()
  {
    return insets;
  }

  /**
   * Sets e's own bounds so its bottom edge meets this frame's height. x is left unchanged.
   */
  public void alignToBottom(Element e)
  {
    Rectangle bounds = e.getBounds();
    bounds.y = getSize().height - bounds.height;
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    super.writeExternal(out);
    out.writeShort(insets.top);
    out.writeShort(insets.left);
    out.writeShort(insets.bottom);
    out.writeShort(insets.right);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    super.readExternal(in);
    // Insets are read after the group data, in the written order: top, left, bottom, right.
    insets.top = in.readShort();
    insets.left = in.readShort();
    insets.bottom = in.readShort();
    insets.right = in.readShort();
  }
}
