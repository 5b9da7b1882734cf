package app.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Multi-line text box. Lines are kept as TextMarks at their y position inside the bounds; the
 * current Y is the bottom of the text written so far, where the next line goes. A line can be
 * built piecewise with append, and it is written when it is ended or when a value completes it.
 */
public class TextBlock extends Element implements Externalizable
{
  private FontStyles textStyle;
  private HAlign hAlign = HAlign.LEFT;
  private VerticalAlignment vAlign = VerticalAlignment.TOP;
  private Formatter formatter;
  private Color background, textColor = Color.black, borderColor;
  /**
   * Finished lines in nondecreasing position, so paint can binary-search them.
   */
  private ArrayList lines = new ArrayList();
  /**
   * The line being built by append, or null. Its position is the current Y.
   */
  private TextMark pending;
  private int currentY;
  /**
   * Area of the container the block was made in, which a second block can share (getArea). Not
   * stored.
   */
  private transient Rectangle area;

  public TextBlock()
  {
    this.textStyle = FontStyles.VAR_9;
  }

  /**
   * Copies the lines too. A line being built stays open in the copy.
   */
  public TextBlock(TextBlock copy)
  {
    super(new Rectangle(copy.getBounds()));
    this.textStyle = copy.textStyle;
    this.hAlign = copy.hAlign;
    this.vAlign = copy.vAlign;
    this.formatter = copy.formatter;
    this.background = copy.background;
    this.textColor = copy.textColor;
    this.borderColor = copy.borderColor;
    this.currentY = copy.currentY;
    this.area = copy.area;

    for(Iterator it = copy.lines.iterator();  it.hasNext();)
    {
      TextMark mark = (TextMark)it.next();
      this.lines.add(new TextMark(mark));
    }

    if(copy.pending != null)
    {
      this.pending = new TextMark(copy.pending.position, new StringBuilder(copy.pending.text.toString()));
    }
  }

  public TextBlock(int x, int y, int width, int height, FontStyles textStyle, HAlign hAlign)
  {
    super(x, y, width, height);
    this.textStyle = textStyle;
    this.hAlign = hAlign;
  }

  public TextBlock(Rectangle bounds, FontStyles textStyle, HAlign hAlign)
  {
    this(bounds.x, bounds.y, bounds.width, bounds.height, textStyle, hAlign);
    this.area = bounds;
  }

  public TextBlock(Dimension size, FontStyles textStyle, HAlign hAlign)
  {
    this(new Rectangle(0, 0, size.width, size.height), textStyle, hAlign);
  }

  public TextBlock(Rectangle area, FontStyles textStyle)
  {
    this(area, textStyle, HAlign.LEFT);
  }

  /**
   * A block sharing another block's area (see getArea), in the default style.
   */
  public TextBlock(Rectangle area)
  {
    this(area, FontStyles.VAR_9, HAlign.LEFT);
  }

  public TextBlock(int x, int y, int w, int h, String text, FontStyles textStyle, Color background, Color textColor)
  {
    this(x, y, w, h, text, textStyle, background, textColor, null);
  }

  public TextBlock(Rectangle bounds, String text, FontStyles textStyle, Color background, Color textColor)
  {
    this(bounds.x, bounds.y, bounds.width, bounds.height, text, textStyle, background, textColor, null);
  }

  public TextBlock(Rectangle bounds, String text, FontStyles textStyle, Color background, Color textColor, Color borderColor)
  {
    this(bounds.x, bounds.y, bounds.width, bounds.height, text, textStyle, background, textColor, borderColor);
  }

  /**
   * Like the TextLabel of the same arguments, but the text wraps over as many lines as needed.
   */
  public TextBlock(int x, int y, int w, int h, String text, FontStyles textStyle, Color background, Color textColor, Color borderColor)
  {
    this(x, y, w, h, textStyle, HAlign.LEFT);
    this.background = background;
    this.textColor = textColor == null ? Color.black : textColor;
    this.borderColor = borderColor;
    setValue(text);
  }

  public FontStyles getTextStyle()
  {
    return textStyle;
  }

  public HAlign getHAlign()
  {
    return hAlign;
  }

  public void setFormatter(Formatter formatter)
  {
    this.formatter = formatter;
  }

  public void setVerticalAlignment(VerticalAlignment vAlign)
  {
    this.vAlign = vAlign;
  }

  public void setAlignment(HAlign hAlign, VerticalAlignment vAlign)
  {
    this.hAlign = hAlign;
    this.vAlign = vAlign;
  }

  /**
   * Switches to the bold face of the same size, for titles.
   */
  public void emphasize()
  {
    int size = textStyle.getFont().getSize();
    textStyle = textStyle.getKey().startsWith("fix") ? FontStyles.fixed(Font.BOLD, size) : FontStyles.proportional(Font.BOLD, size);
  }

  /**
   * Writes the value through the formatter and ends the line. Text completes a line begun with
   * append or setText. Without a formatter, the text wraps at the block width; a formatted value
   * keeps to one line.
   */
  public void setValue(Object value)
  {
    String text = formatter != null ? formatter.format(value) : (value == null ? "" : value.toString());

    if(pending != null)
    {
      text = pending.text.toString() + text;
      pending = null;
    }

    if(formatter != null  ||  getBounds().width <= 0)
    {
      addMark(text);
    }

    else
    {
      LinkedList parts = textStyle.wrap(getBounds().width, text);
      for(Iterator it = parts.iterator();  it.hasNext();)
      {
        addMark((String)it.next());
      }
    }
  }

  public void addLine(Object value)
  {
    setValue(value);
  }

  public void addText(String text)
  {
    setValue(text);
  }

  /**
   * Begins a line with text; the next value or end of line completes it. A newline in the text
   * ends the line, so "\nFecha" writes an empty line and begins the next one with "Fecha".
   */
  public void setText(String text)
  {
    append(text);
  }

  public void append(Object text)
  {
    String rest = text == null ? "" : text.toString();
    int newline;

    while(true)
    {
      if(pending == null)
      {
        pending = new TextMark(currentY, new StringBuilder());
      }

      if((newline = rest.indexOf('\n')) < 0)
      {
        break;
      }

      ((StringBuilder)pending.text).append(rest, 0, newline);
      newLine();
      rest = rest.substring(newline + 1);
    }

    ((StringBuilder)pending.text).append(rest);
  }

  public void appendText(String text)
  {
    append(text);
  }

  /**
   * Writes the line being built, or an empty line when none is open.
   */
  public void newLine()
  {
    if(pending != null)
    {
      String text = pending.text.toString();
      pending = null;
      addMark(text);
    }

    else
    {
      currentY += textStyle.getLineHeight();
    }
  }

  public void endLine()
  {
    newLine();
  }

  public void clear()
  {
    newLine();
  }

  private void addMark(String text)
  {
    lines.add(new TextMark(currentY, new StringBuilder(text)));
    currentY += textStyle.getLineHeight();
  }

  /**
   * Writes an open line so the current Y counts it.
   */
  public void update()
  {
    if(pending != null)
    {
      newLine();
    }
  }

  public int getCurrentY()
  {
    return currentY;
  }

  public void setCurrentY(int y)
  {
    if(pending != null)
    {
      pending.position = y;
    }

    currentY = y;
  }

  /**
   * Lines that still fit below the current Y.
   */
  public int getTextHeight()
  {
    return getMinX(0);
  }

  /**
   * Lines that still fit below the current Y when margin points are kept free at the bottom.
   */
  public int getMinX(int margin)
  {
    return Math.max(0, (getBounds().height - currentY - margin) / textStyle.getLineHeight());
  }

  private int getUsedHeight()
  {
    return currentY + (pending != null ? textStyle.getLineHeight() : 0);
  }

  /**
   * Shrinks the height to the text.
   */
  public void pack()
  {
    getBounds().height = getUsedHeight();
  }

  public Rectangle getArea()
  {
    return area != null ? area : new Rectangle(getBounds());
  }

  public LinkedList findCells(String text)
  {
    return textStyle.wrap(getBounds().width, text);
  }

  public LinkedList findCellRange(String prefix, String text)
  {
    return textStyle.wrapWithPrefix(getBounds().width, prefix, text);
  }

  @Override
  public void paint(RenderContext rc, Graphics2D g)
  {
    Rectangle bounds = getBounds();

    if(background != null)
    {
      g.setColor(background);
      g.fillRect(0, 0, bounds.width, bounds.height);
    }

    if(borderColor != null)
    {
      g.setColor(borderColor);
      g.drawRect(0, 0, bounds.width, bounds.height);
    }

    int offset = 0;
    if(vAlign == VerticalAlignment.BOTTOM)
    {
      offset = bounds.height - getUsedHeight();
    }

    else if(vAlign == VerticalAlignment.CENTER)
    {
      offset = (bounds.height - getUsedHeight()) / 2;
    }

    int lh = textStyle.getLineHeight();
    // Baseline below a line's top, as TextLabel places a top-aligned line.
    float ascent = (lh + textStyle.getHalfLineHeight()) / 2.0F;

    // Lines above the clip are skipped by a search on their position.
    Rectangle clip = g.getClipBounds();
    int index = 0;
    if(clip != null)
    {
      index = Collections.binarySearch(lines, Integer.valueOf(clip.y - lh - offset), new ColumnIndexComparator(this));
      if(index < 0)
      {
        index = -index - 1;
      }
    }

    g.setColor(textColor);
    for(int i = index;  i < lines.size();  i++)
    {
      TextMark mark = (TextMark)lines.get(i);
      if(clip != null  &&  mark.position + offset > clip.y + clip.height)
      {
        break;
      }

      drawLine(rc, g, mark.text.toString(), mark.position + offset + ascent);
    }

    if(pending != null)
    {
      drawLine(rc, g, pending.text.toString(), pending.position + offset + ascent);
    }
  }

  private void drawLine(RenderContext rc, Graphics2D g, String text, float y)
  {
    if(text.length() == 0)
    {
      return;
    }

    int width = getBounds().width;
    Font f = textStyle.getFont();
    float textWidth = textStyle.measure(text);
    float x = 0;

    if(width < textWidth)
    {
      // squeezed horizontally to the width, as TextLabel does
      AffineTransform at = AffineTransform.getScaleInstance(width / textWidth, 1);
      if(f.isTransformed())
      {
        at.concatenate(f.getTransform());
      }

      f = f.deriveFont(at);
    }

    else if(hAlign == HAlign.CENTER)
    {
      x = (width - textWidth) / 2;
    }

    else if(hAlign == HAlign.RIGHT)
    {
      x = width - textWidth;
    }

    g.setFont(f);
    if(rc.isStringRendering())
    {
      g.drawString(text, x, y);
    }

    else
    {
      g.drawGlyphVector(FontStyles.createAntialiasedGlyphVector(g, text), x, y);
    }
  }

  /**
   * Stream layout: bounds, style key, alignments, colours, current Y, lines, then the open line.
   * The formatter and the container area are not written.
   */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    super.writeExternal(out);
    out.writeUTF(textStyle.getKey());
    out.writeByte(hAlign.ordinal() | vAlign.ordinal() << 4);
    out.writeInt((background == null) ? 0 : background.getRGB());
    out.writeInt((textColor == null) ? 0 : textColor.getRGB());
    out.writeInt((borderColor == null) ? 0 : borderColor.getRGB());
    out.writeShort(currentY);
    out.writeShort(lines.size());

    for(Iterator it = lines.iterator();  it.hasNext();)
    {
      ((TextMark)it.next()).writeTo(out);
    }

    out.writeBoolean(pending != null);
    if(pending != null)
    {
      pending.writeTo(out);
    }
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    super.readExternal(in);
    textStyle = FontStyles.lookup(in.readUTF());
    byte codes = in.readByte();
    hAlign = HAlign.copyValues()[codes & 0xf];
    vAlign = VerticalAlignment.copyValues()[codes >> 4];

    int rgb = in.readInt();
    background = rgb == 0 ? null : new Color(rgb, true);
    rgb = in.readInt();
    textColor = rgb == 0 ? null : new Color(rgb, true);
    rgb = in.readInt();
    borderColor = rgb == 0 ? null : new Color(rgb, true);
    currentY = in.readShort();

    int n = in.readShort();
    lines = new ArrayList(Math.max(n, 0));
    for(int i = 0;  i < n;  i++)
    {
      TextMark mark = new TextMark();
      mark.readFrom(in);
      lines.add(mark);
    }

    pending = null;
    if(in.readBoolean())
    {
      TextMark mark = new TextMark();
      mark.readFrom(in);
      pending = new TextMark(mark.position, new StringBuilder(mark.text.toString()));
    }
  }
}
