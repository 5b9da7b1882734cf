/*
 * Draws a one-pixel vertical line down the middle column of its bounds from the top row to the
 * last, in a colour written as RGB after the bounds.
 */
package app.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class VerticalRule extends Element implements Externalizable
{
  private Color color;

  public VerticalRule()
  {
  }

  public VerticalRule(int x, int y, int w, int h, Color color)
  {
    super(x, y, w, h);
    this.color = color;
  }

  public VerticalRule(int x, int sy, int ey)
  {
    this(x, sy, ey, Color.black);
  }

  public VerticalRule(int x, int sy, int ey, Color color)
  {
    // Both end rows are included: sy 10 and ey 19 give a height of 10, and width 1 puts the line
    // at local x 0.
    this(x, sy, 1, ey - sy + 1, color);
  }

  @Override
  public void paint(RenderContext rc, Graphics2D g)
  {
    Rectangle bounds = getBounds();

    g.setColor(color);
    int x = bounds.width / 2;
    g.drawLine(x, 0, x, bounds.height - 1);
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    super.writeExternal(out);
    out.writeInt(color.getRGB());
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    super.readExternal(in);
    // Color(int) ignores the alpha bits, so the colour reads back opaque.
    color = new Color(in.readInt());
  }
}
