package app.ui;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * The payment block of an invoice: one line per entry with its caption and, beside it, the value
 * of each document. The captions are drawn once (toElement); createBlock gives the table of one
 * page, whose columns are named after the entries.
 */
public class PaymentTable extends Element
{
  private final FontStyles style;
  private final ArrayList names = new ArrayList(), captions = new ArrayList();

  public PaymentTable(FontStyles style)
  {
    this.style = style;
  }

  public void addEntry(String name, String caption)
  {
    names.add(name);
    captions.add(caption);
  }

  private int getCaptionWidth()
  {
    int width = 0;
    for(int i = 0;  i < captions.size();  i++)
    {
      width = Math.max(width, (int)style.measure((String)captions.get(i)) + 4);
    }
    return Math.min(width, getBounds().width);
  }

  public Element toElement()
  {
    Rectangle bounds = getBounds();
    Group group = new Group(bounds);
    int width = getCaptionWidth(), lh = style.getLineHeight();

    for(int i = 0;  i < captions.size();  i++)
    {
      TextLabel label = new TextLabel(0, i * lh, width, lh, (String)captions.get(i), style, null, Color.black);
      label.setHAlign(HAlign.LEFT);
      group.addChild(label);
    }
    return group;
  }

  /**
   * A table over the block with one value column per entry, each on its entry's line.
   */
  public ColumnTable createBlock()
  {
    Rectangle bounds = getBounds();
    ColumnTable table = new ColumnTable(bounds, style);
    int x = getCaptionWidth(), lh = style.getLineHeight();

    for(int i = 0;  i < names.size();  i++)
    {
      String name = (String)names.get(i);
      table.addColumn(name, style, x, bounds.width - x, HAlign.LEFT);
      Rectangle column = table.getColumnBounds(name);
      column.y = i * lh;
      column.height = lh;
    }
    return table;
  }
}
