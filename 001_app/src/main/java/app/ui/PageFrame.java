/*
 * Extends Group with page insets, an optional switch that sets whether the render context paints
 * images in colour or gray before the children paint, and a lazily built content rectangle. After
 * the group data it writes the four insets as shorts and the three-state switch as a byte: 0 for
 * unset, 1 for true, 2 for false.
 */
package app.ui;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class PageFrame extends Group
{
  private Insets insets;
  /**
   * Null paints images as the render context says; true in colour, false in gray.
   */
  private Boolean colorOrigin;
  /**
   * Content area for text blocks made with getContext.
   */
  private transient Rectangle context;

  /**
   * readExternal fills the insets in place, so every constructor must create them; deserialization
   * runs this public no-argument one.
   */
  public PageFrame()
  {
    insets = new Insets(0, 0, 0, 0);
  }

  public PageFrame(Rectangle bounds)
  {
    super(bounds);
    insets = new Insets(0, 0, 0, 0);
  }

  public PageFrame(Dimension srcSize, Insets insets)
  {
    // The frame sits inside the insets: a 600 by 800 source with 10 px insets all round gives
    // bounds (10, 10, 580, 780), and the insets are copied so the caller's object is not shared.
    super(insets.left, insets.top, srcSize.width - insets.left - insets.right, srcSize.height - insets.top - insets.bottom);
    this.insets= new Insets(insets.top, insets.left, insets.bottom, insets.right);
  }

  public Insets getInsets()
  {
    return insets;
  }

  /**
   * The content area in this frame's coordinates; a text block made in it starts at its top.
   */
  public Rectangle getContext()
  {
    // Built from the current size on first call and kept; being transient it is rebuilt after
    // deserialization, but it does not follow later changes to the bounds.
    if(context == null)
    {
      context = new Rectangle(0, 0, getBounds().width, getBounds().height);
    }

    return context;
  }

  public void setColorOrigin(boolean colorOrigin)
  {
    this.colorOrigin = Boolean.valueOf(colorOrigin);
  }

  public void addPart(PagePart part)
  {
    addChild(part);
  }

  @Override
  public void paint(RenderContext rc, Graphics2D g)
  {
    if(colorOrigin != null)
    {
      rc.setOriginalImages(colorOrigin.booleanValue());
    }

    super.paint(rc, g);
  }

  public void alignToBottom(Element e)
  {
    Rectangle bounds = e.getBounds();
    // Moves e in place through its live bounds so its bottom meets this frame's bottom: frame
    // height 780 and element height 20 give y 760.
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
    out.writeByte(colorOrigin == null ? 0 : colorOrigin.booleanValue() ? 1 : 2);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    super.readExternal(in);
    insets.top = in.readShort();
    insets.left = in.readShort();
    insets.bottom = in.readShort();
    insets.right = in.readShort();
    int origin = in.readByte();
    colorOrigin = origin == 0 ? null : Boolean.valueOf(origin == 1);
  }
}
