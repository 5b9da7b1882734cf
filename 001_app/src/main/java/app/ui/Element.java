package app.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

/**
 * Base drawable. Bounds are in the parent's coordinates, and paint draws in local coordinates with
 * the origin at the bounds' corner.
 */
public class Element implements Serializable
{
  private Rectangle bounds;

  public Element()
  {
    this(0, 0, 0, 0);
  }

  public Element(Rectangle bounds)
  {
    this(bounds.x, bounds.y, bounds.width, bounds.height);
  }

  public Element(int x, int y, int w, int h)
  {
    bounds = new Rectangle(x, y, w, h);
  }

  public Rectangle getBounds()
  {
    return bounds;
  }

  public Dimension getSize()
  {
    return new Dimension(bounds.width, bounds.height);
  }

  public void paint(RenderContext rc, Graphics2D g)
  {
  }

  /**
   * Paints e in its own translated copy of g. The clip reaches 1 px past each side so edges drawn
   * at width or height stay visible. Nothing is painted when the area misses the clip, nor while
   * a group has made the context invisible; groups still paint, since they may make it visible.
   */
  public static void paintElement(RenderContext rc, Graphics2D g, Element e)
  {
    if(!rc.isVisible()  &&  !(e instanceof Group))
    {
      return;
    }

    Rectangle bounds = e.getBounds();
    int x = bounds.x - 1;
    int y = bounds.y - 1;
    int w = bounds.width + 2;
    int h = bounds.height + 2;

    if(g.hitClip(x, y, w, h))
    {
      Graphics clip = g.create(x, y, w, h);
      clip.translate(1, 1);
      e.paint(rc, (Graphics2D)clip);
      clip.dispose();
    }
  }

  /**
   * Bounds are stored as shorts, so values outside -32768..32767 do not round-trip.
   */
  public void writeExternal(ObjectOutput out) throws IOException
  {
    out.writeShort(bounds.x);
    out.writeShort(bounds.y);
    out.writeShort(bounds.width);
    out.writeShort(bounds.height);
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    bounds.x = in.readShort();
    bounds.y = in.readShort();
    bounds.width = in.readShort();
    bounds.height = in.readShort();
  }
}
