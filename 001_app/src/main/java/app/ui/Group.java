/*
 * Holds an ordered list of child elements and paints them in insertion order, each through
 * Element.paintElement so every child gets its own clipped graphics translated to its bounds. An
 * optional visibility flag is written into the shared render context before the children paint;
 * nothing here restores it, so it also holds for later siblings. The stream holds the bounds, a
 * short child count, then each child as an object.
 */
package app.ui;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class Group extends Element implements Externalizable
{
  /**
   * Null leaves the context's visibility as it found it.
   */
  private Boolean visible;
  /**
   * Created on first addChild; null and empty both mean no children.
   */
  private ArrayList children;

  public Group()
  {
  }

  public Group(Rectangle bounds)
  {
    this(bounds.x, bounds.y, bounds.width, bounds.height);
  }

  public Group(Dimension size)
  {
    this(0, 0, size.width, size.height);
  }

  public Group(int x, int y, int w, int h)
  {
    super(x, y, w, h);
  }

  public void setVisible(boolean visible)
  {
    this.visible = Boolean.valueOf(visible);
  }

  public void addChild(Element child)
  {
    assert child != null;

    if(children == null)
    {
      children = new ArrayList();
    }

    children.add(child);
  }

  @Override
  public void paint(RenderContext rc, Graphics2D g)
  {
    if(visible != null)
    {
      rc.setVisible(visible.booleanValue());
    }

    if(children != null)
    {
      for(Element e : (ArrayList<Element>)children)
      {
        paintElement(rc, g, e);
      }
    }
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    super.writeExternal(out);

    if(children == null)
    {
      out.writeShort(0);
    }

    else
    {
      out.writeShort(children.size());
      for(Element e : (ArrayList<Element>)children)
      {
        out.writeObject(e);
      }
    }
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    super.readExternal(in);

    int n = in.readShort();
    // A count of 0 leaves children null, the same state hasChildren reports for a group never
    // given a child.
    if(n > 0)
    {
      children = new ArrayList(n);
      for(int i = 0;  i < n;  i++)
      {
        children.add((Element)in.readObject());
      }
    }
  }

  public boolean hasChildren()
  {
    return children != null  &&  !children.isEmpty();
  }
}
