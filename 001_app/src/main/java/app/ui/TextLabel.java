/*
 * Draws one line of text inside its bounds, with an optional filled background and border, placed
 * by a horizontal and a vertical alignment. Text wider than the bounds is squeezed horizontally to
 * fit instead of aligned, and the render context picks how glyphs are drawn. The font is stored as
 * a FontStyles key and looked up again on reading, so the key must be known to FontStyles.lookup.
 */
package app.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TextLabel extends Element implements Externalizable
{
  private String text;
  private FontStyles metrics;
  private HAlign hAlign = HAlign.CENTER;
  private VerticalAlignment vAlign = VerticalAlignment.CENTER;
  private Color background, textColor, borderColor;
  private boolean outlined;

  public TextLabel()
  {
  }

  public TextLabel(String text, FontStyles metrics)
  {
    this(0, 0, 0, 0, text, metrics);
  }

  public TextLabel(String text, FontStyles metrics, Color background)
  {
    this(0, 0, 0, 0, text, metrics, background);
  }

  public TextLabel(String text, FontStyles metrics, Color background, Color textColor, Color borderColor)
  {
    this(0, 0, 0, 0, text, metrics, background, textColor, borderColor);
  }

  public TextLabel(Rectangle bounds, String text, FontStyles metrics)
  {
    this(bounds.x, bounds.y, bounds.width, bounds.height, text, metrics);
  }

  public TextLabel(int x, int y, int w, int h, String text, FontStyles metrics)
  {
    this(x, y, w, h, text, metrics, null);
  }

  public TextLabel(int x, int y, int w, int h, String text, FontStyles metrics, Color background)
  {
    this(x, y, w, h, text, metrics, background, Color.black);
  }

  public TextLabel(Rectangle bounds, String text, FontStyles metrics, Color background, Color textColor)
  {
    this(bounds.x, bounds.y, bounds.width, bounds.height, text, metrics, background, textColor);
  }

  public TextLabel(int x, int y, int w, int h, String text, FontStyles metrics, Color background, Color textColor)
  {
    this(x, y, w, h, text, metrics, background, textColor, null);
  }

  public TextLabel(Rectangle bounds, String text, FontStyles metrics, Color background, Color textColor, Color borderColour)
  {
    this(bounds.x, bounds.y, bounds.width, bounds.height, text, metrics, background, textColor, borderColour);
  }

  public TextLabel(int x, int y, int w, int h, String text, FontStyles metrics, Color background, Color textColor, Color borderColor)
  {
    super(x, y, w, h);
    this.text = text;
    this.metrics = metrics;

    if(background != null  ||  borderColor != null)
    {
      // The padding adds one space each side so the fill shows past the glyphs; the padded text is
      // what gets written, and reading does not pad again.
      this.text = " " + this.text + " ";
      this.background = background;
      this.borderColor = borderColor;
    }

    this.textColor = textColor;
  }

  public final void setAlignment(HAlign hAlign, VerticalAlignment vAlign)
  {
    setHAlign(hAlign);
    setVAlign(vAlign);
  }

  public final void setHAlign(HAlign hAlign)
  {
    assert hAlign != null;
    this.hAlign = hAlign;
  }

  public final void setVAlign(VerticalAlignment vAlign)
  {
    assert vAlign != null;
    this.vAlign = vAlign;
  }

  public final void setOutlined(boolean outlined)
  {
    this.outlined = outlined;
  }

  @Override
  public final void paint(RenderContext rc, Graphics2D g)
  {
    float x = 0, xLh = 0, top = 0;
    Rectangle bounds = getBounds();

    if(background != null)
    {
      g.setColor(background);
      g.fillRect(0, 0, bounds.width, bounds.height);

      if(borderColor == null)
      {
        // The outline in the background colour adds the pixel row and column at width and height,
        // which fillRect leaves out.
        g.drawRect(0, 0, bounds.width, bounds.height);
      }
    }

    if(borderColor != null)
    {
      // xLh and top become one-pixel insets only when the border differs from the background,
      // keeping aligned text off the border.
      if(!borderColor.equals(background))
      {
        xLh = top = 1;
      }

      g.setColor(borderColor);
      g.drawRect(0, 0, bounds.width, bounds.height);
    }

    Font f = metrics.getFont();
    float textWidth = metrics.measure(text);
    if(bounds.width < textWidth)
    {
      // squeeze the text horizontally so it fits the bounds
      AffineTransform at = AffineTransform.getScaleInstance(bounds.width / textWidth, 1);
      // The squeeze applies on top of any transform the font already has; bounds 80 wide and text
      // measuring 100 give a scale of 0.8, and x stays 0, so hAlign has no effect.
      if(f.isTransformed())
      {
        at.concatenate(f.getTransform());
      }

      f = f.deriveFont(at);
    }

    else
    {
      switch(hAlign)
      {
      case LEFT:
        x = xLh;
        break;

      case CENTER:
        // Spare width is split evenly: text measuring 60 in bounds 100 wide starts at 20.
        x = (bounds.width - textWidth) / 2;
        break;

      case RIGHT:
        x = bounds.width - textWidth - xLh;
        break;

      default:
        throw new AssertionError();
      }
    }

    // Each case yields the baseline; with line height 12 and half line height 6, TOP gives 9 (10
    // inside a border), CENTER in bounds 20 tall gives 13, and BOTTOM gives 16 (15 inside a
    // border).
    float y;
    switch(vAlign)
    {
    case TOP:
      y = top + (metrics.getLineHeight() + metrics.getHalfLineHeight()) / 2.0F;
      break;

    case CENTER:
      y = (bounds.height + metrics.getHalfLineHeight()) / 2.0F;
      break;

    case BOTTOM:
      y = bounds.height - (metrics.getHalfLineHeight() * 2.0F / 3.0F) - top;
      break;

    default:
      throw new AssertionError();
    }

    // Empty text skips drawing, while the background and border above are still painted.
    if(text.length() > 0)
    {
      g.setFont(f);
      g.setColor(textColor);

      if(outlined)
      {
        // Fonts above 50 points get a 3 px stroke; the change stays in g, which is a per-element
        // copy when painted through paintElement.
        if(f.getSize() > 50)
        {
          g.setStroke(new BasicStroke(3));
        }

        g.draw(FontStyles.createAntialiasedGlyphVector(g, text).getOutline(x, y));
      }

      else
      {
        // The context chooses glyph vectors or drawString; otherwise black text is drawn as a
        // glyph vector and any other colour is filled from the glyph outline.
        if(rc.isGlyphRendering())
        {
          g.drawGlyphVector(FontStyles.createAntialiasedGlyphVector(g, text), x, y);
        }

        else if(rc.isStringRendering())
        {
          g.drawString(text, x, y);
        }

        else
        {
          GlyphVector vec = FontStyles.createAntialiasedGlyphVector(g, text);

          if(textColor.equals(Color.black))
          {
            g.drawGlyphVector(vec, x, y);
          }

          else
          {
            g.fill(vec.getOutline(x, y));
          }
        }
      }
    }
  }

  @Override
  public final void writeExternal(ObjectOutput out) throws IOException
  {
    super.writeExternal(out);

    out.writeUTF(text);
    out.writeUTF(metrics.getKey());
    // Both ordinals share one byte, so HAlign RIGHT with a vertical ordinal of 2 is written as
    // 0x22.
    out.writeByte(hAlign.ordinal() | vAlign.ordinal() << 4);
    // A null colour is written as 0; others keep their alpha bits.
    out.writeInt((background == null) ? 0 : background.getRGB());
    out.writeInt((textColor == null) ? 0 : textColor.getRGB());
    out.writeInt((borderColor == null) ? 0 : borderColor.getRGB());
    out.writeBoolean(outlined);
  }

  @Override
  public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    super.readExternal(in);

    text = in.readUTF();
    metrics = FontStyles.lookup(in.readUTF());

    // low nibble: horizontal alignment, high nibble: vertical alignment
    byte codes = in.readByte();
    hAlign = HAlign.copyValues()[codes & 0xf];
    vAlign = VerticalAlignment.copyValues()[codes >> 4];

    int rgb = in.readInt();
    // A stored 0 leaves the colour as the no-argument constructor made it, null; other values are
    // read back with alpha.
    if(rgb != 0)
    {
      background = new Color(rgb, true);
    }

    rgb = in.readInt();
    if(rgb != 0)
    {
      textColor = new Color(rgb, true);
    }

    rgb = in.readInt();
    if(rgb != 0)
    {
      borderColor = new Color(rgb, true);
    }

    outlined = in.readBoolean();
  }
}
