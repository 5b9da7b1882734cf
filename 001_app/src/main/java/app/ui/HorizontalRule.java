/*
 * Draws a one-pixel horizontal line across its bounds' width at half their height, in a colour
 * written as RGB after the bounds.
 */
package app.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class HorizontalRule extends Element implements Externalizable
{
  private Color color;
  private boolean relative = false;

  public HorizontalRule()
  {
  }

  public HorizontalRule(boolean relative)
  {
    this.relative = relative;
  }

  public HorizontalRule(Rectangle bounds)
  {
    this(bounds.x, bounds.y, bounds.width, bounds.height);
  }

  public HorizontalRule(int x, int y, int w, int h)
  {
    this(x, y, w, h, Color.black);
  }

  public HorizontalRule(int x, int y, int w, int h, Color color)
  {
    super(x, y, w, h);
    this.color = color;
  }

  public HorizontalRule(int x, int y, int w, int h, Color color, boolean relative)
  {
    this(x, y, w, h, color);
    this.relative = relative;
  }

  @Override
  public void paint(RenderContext rc, Graphics2D g)
  {
    Rectangle bounds = getBounds();

    g.setColor(color);
    int sx = 0;
    int ex = bounds.width - 1;
    int y = bounds.height / 2;
    // Local coordinates are used unless relative, which adds the bounds origin: bounds (10, 20,
    // 100, 5) give a line from 0 to 99 at y 2, or from 10 to 109 at y 22.
    if(relative)
    {
      sx += bounds.x;
      ex += bounds.x;
      y += bounds.y;
    }
    g.drawLine(sx, y, ex, y);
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
