/*
 * Builds a printable table of named text columns, each a TextBlock, together with horizontal
 * rules, extra shapes and an optional outlined header. Callers add fixed columns, or auto-sized
 * columns and spacers that are queued, then call fitWidth or layoutColumns once to share the width
 * among the queued items and place them left to right. Rows advance by moving every column's
 * current Y to one shared value through updateHeights, addSeparator or underlineGroup, and the
 * layoutValid flag decides whether a blank line is added. paint draws shapes, rules inside the
 * clip, the header and then the columns, and writeExternal and readExternal store columns, titles,
 * rules, shapes and header in that order.
 */
package app.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class ColumnTable extends Element implements Externalizable
{
  /**
   * Columns keyed by name in insertion order; this order is also the paint order and the
   * serialization order.
   */
  private LinkedHashMap columns = new LinkedHashMap();
  /**
   * Names skipped by addUnderlines when spanLines is off; null until a column is first hidden.
   */
  private HashSet hiddenColumns;
  /**
   * Most recently added column; each new column copies its current Y so it starts on the same row.
   */
  private TextBlock lastColumn;
  private LinkedHashMap titles;
  /**
   * paint binary-searches lines by top Y, so it relies on rules being added in ascending Y order.
   * spacers holds queued columns and spacer elements, and a negative width there asks for a share
   * of the leftover width.
   */
  private ArrayList lines, shapes, spacers;
  private TextLabel header;
  /**
   * Names of queued columns in the order added, used by layoutColumns; it is created together with
   * spacers.
   */
  private ArrayList columnOrder;
  private FontStyles textStyle;
  /**
   * Set only by the copy constructor.
   */
  private int contentHeight;
  /**
   * False means content changed since the last row advance, so the next updateHeights does not add
   * a blank line.
   */
  private boolean layoutValid = true, linesEnabled = true, spanLines = true;

  public ColumnTable()
  {
    this(0, 0, 0, 0);
  }

  public ColumnTable(FontStyles textStyle)
  {
    this(0, 0, 0, 0, textStyle);
  }

  public ColumnTable(Rectangle bounds, FontStyles textStyle)
  {
    this(bounds.x, bounds.y, bounds.width, bounds.height, textStyle);
  }

  public ColumnTable(Dimension size, FontStyles textStyle)
  {
    this(0, 0, size.width, size.height, textStyle);
  }

  public ColumnTable(int x, int y, int width, int height)
  {
    this(x, y, width, height, FontStyles.VAR_9);
  }

  public ColumnTable(int x, int y, int width, int height, FontStyles textStyle)
  {
    super(x, y, width, height);
    this.textStyle = textStyle;
  }

  public ColumnTable(ColumnTable copy)
  {
    super(copy.getBounds());
    this.textStyle = copy.textStyle;
    // getMaxColumnHeight calls update on each of the copy's blocks before reading their Y.
    this.contentHeight = copy.getMaxColumnHeight();
    this.layoutValid = copy.layoutValid;
    this.linesEnabled = copy.linesEnabled;
    this.spanLines = copy.spanLines;
    // The titles map object is shared with the source table rather than duplicated.
    this.titles = copy.titles;
    this.columns = new LinkedHashMap(copy.columns.size());
    Iterator it = copy.columns.entrySet().iterator();

    while (it.hasNext())
    {
      Map.Entry entry = (Map.Entry) it.next();
      TextBlock block;

      // Each block is copied through the TextBlock copy constructor, so lastColumn ends as the
      // copy of the last entry.
      this.lastColumn = block = new TextBlock((TextBlock) entry.getValue());
      this.columns.put(entry.getKey(), block);
    }

    if (copy.hiddenColumns != null)
    {
      this.hiddenColumns = new HashSet();
      this.hiddenColumns.addAll(copy.hiddenColumns);
    }

    if (copy.lines != null)
    {
      this.lines = new ArrayList();
      // The lists are new, but the rules and shapes in them are the same objects as in the source
      // table.
      this.lines.addAll(copy.lines);
    }

    if (copy.shapes != null)
    {
      this.shapes = new ArrayList();
      this.shapes.addAll(copy.shapes);
    }
  }

  public ArrayList getColumnOrder()
  {
    // A new list is returned, so changes made by the caller do not alter the queue.
    return new ArrayList(this.columnOrder);
  }

  /**
   * Replaces the column order that getColumnOrder returns, for example with one captured before
   * helper columns were added.
   */
  public void setColumnOrder(ArrayList columnOrder)
  {
    this.columnOrder = new ArrayList(columnOrder);
  }

  public void fitWidth()
  {
    Rectangle bounds = this.getBounds();
    this.layoutColumns(0, bounds.width);
  }

  public void fitWidth(Rectangle bounds)
  {
    this.layoutColumns(bounds.x, bounds.width);
  }

  /**
   * Sets every column to the table height, then sizes the queued items and places them left to
   * right from x. With negative widths present, only those items share width minus the fixed
   * widths. Example: width 400, shares -1 and -2, fixed 108 gives 292*1/3=97 and 292*2/3=194, and
   * the last share gets the remaining 1, so 195. With no negative width, the queued columns are
   * scaled by width/positiveWidth and spacers keep their width. Example: columns 100 and 50 with
   * spacer 10 in 300 gives 187 and 93+10=103.
   */
  public void layoutColumns(int x, int width)
  {
    Rectangle bounds = this.getBounds();
    Iterator iterator = this.columns.values().iterator();

    while (iterator.hasNext())
    {
      ((TextBlock) iterator.next()).getBounds().height = bounds.height;
    }

    // Without queued items there is nothing to size; the height pass above has still run.
    if (this.spacers == null || this.spacers.isEmpty())
    {
      return;
    }

    int negativeWidth = 0, positiveWidth = 0;
    Iterator it;

    // Calcular el ancho total de las columnas.
    {
      it = this.spacers.iterator();

      while (it.hasNext())
      {
        bounds = ((Element) it.next()).getBounds();

        if (bounds.width < 0)
        {
          negativeWidth += bounds.width;
        }
        else
        {
          positiveWidth += bounds.width;
        }
      }
    }

    // The fixed widths alone must fit; otherwise an AssertionError is thrown.
    if (width < positiveWidth)
    {
      throw new AssertionError("No hay espacio suficiente. Es necesario reducir el margen.");
    }

    assert negativeWidth <= 0 && positiveWidth >= 0;
    assert negativeWidth < 0 || positiveWidth > 0;
    Rectangle last = null;
    // The remainder after integer rounding is collected here and given to the last resized item,
    // so the widths add up to exactly width.
    int extraWidth = width - positiveWidth;

    if (negativeWidth < 0)
    {
      for (it = this.spacers.iterator(); it.hasNext();)
      {
        bounds = ((Element) it.next()).getBounds();

        if (bounds.width < 0)
        {
          last = bounds;
          bounds.width = (width - positiveWidth) * bounds.width / negativeWidth;
          extraWidth -= bounds.width;
        }
      }
    }
    else
    {
      for (it = this.columnOrder.iterator(); it.hasNext();)
      {
        bounds = ((TextBlock) this.columns.get((String) it.next())).getBounds();
        last = bounds;

        int i = width * bounds.width / positiveWidth;
        extraWidth += bounds.width - i;
        bounds.width = i;
      }
    }

    if (last != null && extraWidth != 0)
    {
      last.width += extraWidth;
    }

    // Position follows the order in which columns and spacers were queued.
    for (it = this.spacers.iterator(); it.hasNext();)
    {
      bounds = ((Element) it.next()).getBounds();
      bounds.x = x;
      x += bounds.width;
    }

    if (this.titles != null)
    {
      for (it = this.columnOrder.iterator(); it.hasNext();)
      {
        String name = (String) it.next();
        TextBlock block = this.getColumn(name);

        // Columna auxiliar para el título cuando la columna usa otro estilo.
        if (this.titles.containsKey(name) && this.textStyle != block.getTextStyle())
        {
          // The helper column takes the column's bounds and alignment but the table's default
          // style; setTitle and underlineGroup write the title into it.
          String title = "titulo_" + name;

          if (this.columns.put(title, new TextBlock(block.getBounds(), this.textStyle, block.getHAlign())) != null)
          {
            throw new AssertionError("Columna repetida: " + title);
          }
        }
      }
    }

    // The queues are emptied, so a later call only resets heights, and getColumnOrder then returns
    // an empty list.
    this.spacers.clear();
    this.columnOrder.clear();
    // Clearing the flag first makes updateHeights align rows at the tallest Y without adding a
    // blank line.
    this.layoutValid = false;
    this.updateHeights();
  }

  public void addColumn(String column, int verticalAlign, int width)
  {
    this.addColumn(column, this.textStyle, verticalAlign, width, HAlign.LEFT);
  }

  public void addColumn(String column, int verticalAlign, int width, HAlign hAlign)
  {
    this.addColumn(column, this.textStyle, verticalAlign, width, hAlign);
  }

  public void addColumn(String column, FontStyles textStyle, int verticalAlign, int width)
  {
    this.addColumn(column, textStyle, verticalAlign, width, HAlign.LEFT);
  }

  /**
   * A fixed-width column with an explicit vertical alignment value; it is not queued, so
   * layoutColumns neither moves it nor resizes it. A negative width throws.
   */
  public void addColumn(String column, FontStyles textStyle, int verticalAlign, int width, HAlign hAlign)
  {
    if (width < 0)
    {
      throw new AssertionError();
    }

    int x = 0, y = this.getBounds().height;

    if (this.lastColumn != null)
    {
      Rectangle bounds = this.lastColumn.getBounds();
      x = bounds.y;
      y = bounds.height;
    }

    TextBlock block = new TextBlock(verticalAlign, x, width, y, textStyle, hAlign);

    if (this.columns.put(column, block) != null)
    {
      throw new AssertionError("Columna repetida: " + column);
    }

    if (this.lastColumn != null)
    {
      // The new column starts on the row where the previous column currently is.
      block.setCurrentY(this.lastColumn.getCurrentY());
    }

    this.lastColumn = block;
  }

  public void addColumn(String column, FontStyles textStyle)
  {
    this.addColumn(column, textStyle, -1);
  }

  public void addColumn(String column, FontStyles textStyle, int width)
  {
    this.addColumn(column, textStyle, width, HAlign.LEFT);
  }

  /**
   * Queued column whose width layoutColumns settles later; a negative width, such as the -1
   * default, asks for a share of the spare width.
   */
  public void addColumn(String column, FontStyles textStyle, int width, HAlign hAlign)
  {
    int x = 0, y = this.getBounds().height;

    if (this.lastColumn != null)
    {
      Rectangle bounds = this.lastColumn.getBounds();
      x = bounds.y;
      y = bounds.height;
    }

    // Queued columns are created with vertical alignment value 0.
    TextBlock block = new TextBlock(0, x, width, y, textStyle, hAlign);

    if (this.columns.put(column, block) != null)
    {
      throw new AssertionError("Columna repetida: " + column);
    }

    // spacers and columnOrder are created together, so either both are null or neither is.
    if (this.spacers == null)
    {
      this.spacers = new ArrayList();
      this.columnOrder = new ArrayList();
    }

    this.spacers.add(block);
    this.columnOrder.add(column);

    if (this.lastColumn != null)
    {
      block.setCurrentY(this.lastColumn.getCurrentY());
    }

    this.lastColumn = block;
  }

  public void addColumn(String column, FontStyles textStyle, Formatter formatter)
  {
    // Integer and decimal formatters default to right alignment; any other formatter defaults to
    // left.
    this.addColumn(column, textStyle, formatter, (formatter instanceof IntegerFormatter || formatter instanceof DecimalFormatter) ? HAlign.RIGHT : HAlign.LEFT);
  }

  public void addColumn(String column, FontStyles textStyle, Formatter formatter, HAlign hAlign)
  {
    // The width is the measured width of the formatter's text form; the formatter is then set as
    // the column content.
    this.addColumn(column, textStyle, (int) textStyle.measure(formatter.toString()), hAlign);
    this.setColumnContent(column, formatter);
  }

  public void addColumn(String column, FontStyles textStyle, String title)
  {
    this.addColumn(column, textStyle, title, -1);
  }

  public void addColumn(String column, FontStyles textStyle, String title, int width)
  {
    this.addColumn(column, textStyle, title, width, HAlign.LEFT);
  }

  public void addColumn(String column, FontStyles textStyle, String title, int width, HAlign hAlign)
  {
    // A null title becomes empty. A non-negative width is widened so the title fits in the table
    // style, so 40 with a title measuring 55 becomes 55. A negative width stays a share.
    if (title == null)
    {
      title = "";
    }

    if (width >= 0)
    {
      width = Math.max((int) this.textStyle.measure(title), width);
    }

    if (this.titles == null)
    {
      this.titles = new LinkedHashMap();
    }

    // The column is added before the title is stored, so a repeated name throws before its title
    // is replaced.
    this.addColumn(column, textStyle, width, hAlign);
    this.titles.put(column, title);
  }

  public void addColumn(String column, FontStyles textStyle, String title, String format)
  {
    this.addColumn(column, textStyle, title, format, HAlign.LEFT);
  }

  public void addColumn(String column, FontStyles textStyle, String title, String format, HAlign hAlign)
  {
    this.addColumn(column, textStyle, title, new TextFormatter(format), hAlign);
  }

  public void addColumn(String column, FontStyles textStyle, String title, Formatter formatter)
  {
    this.addColumn(column, textStyle, title, formatter, (formatter instanceof IntegerFormatter || formatter instanceof DecimalFormatter) ? HAlign.RIGHT : HAlign.LEFT);
  }

  public void addColumn(String column, FontStyles textStyle, String title, Formatter formatter, HAlign hAlign)
  {
    this.addColumn(column, textStyle, title, (int) textStyle.measure(formatter.toString()), hAlign);
    this.setColumnContent(column, formatter);
  }

  public void addColumn(String column)
  {
    this.addColumn(column, this.textStyle);
  }

  public void addColumn(String column, int width)
  {
    this.addColumn(column, this.textStyle, width, HAlign.LEFT);
  }

  public void addColumn(String column, int width, HAlign hAlign)
  {
    this.addColumn(column, this.textStyle, width, hAlign);
  }

  public void addColumn(String column, Formatter formatter)
  {
    this.addColumn(column, this.textStyle, formatter);
  }

  public void addColumn(String column, Formatter formatter, HAlign hAlign)
  {
    this.addColumn(column, this.textStyle, formatter, hAlign);
  }

  public void addColumn(String column, String title)
  {
    this.addColumn(column, this.textStyle, title);
  }

  public void addColumn(String column, String title, int width)
  {
    this.addColumn(column, this.textStyle, title, width);
  }

  public void addColumn(String column, String title, int width, HAlign hAlign)
  {
    this.addColumn(column, this.textStyle, title, width, hAlign);
  }

  public void addColumn(String column, String title, String format)
  {
    this.addColumn(column, this.textStyle, title, format);
  }

  public void addColumn(String column, String title, String format, HAlign hAlign)
  {
    this.addColumn(column, this.textStyle, title, format, hAlign);
  }

  public void addColumn(String column, String title, Formatter formatter)
  {
    this.addColumn(column, this.textStyle, title, formatter);
  }

  public void addColumn(String column, String title, int width, HAlign hAlign, VerticalAlignment vAlign)
  {
    this.addColumn(column, this.textStyle, title, width, hAlign);
    this.setRenderer(column, vAlign);
  }

  public void addColumn(String column, String title, String format, HAlign hAlign, VerticalAlignment vAlign)
  {
    this.addColumn(column, this.textStyle, title, format, hAlign);
    this.setRenderer(column, vAlign);
  }

  public void addSpacerAtEnd()
  {
    // One unit less than the font size, so a 10-point font gives a 9-unit spacer.
    this.addSpacer(this.textStyle.getFont().getSize() - 1);
  }

  public void addSpacer(int width)
  {
    if (this.spacers == null)
    {
      this.spacers = new ArrayList();
      this.columnOrder = new ArrayList();
    }

    // A spacer has the table height and is never painted; only its width takes up space in the
    // layout.
    this.spacers.add(new Element(0, 0, width, this.getBounds().height));
  }

  private TextBlock getColumn(String column)
  {
    // An unknown name throws an AssertionError instead of returning null; setColumnValueIfExists
    // is the variant that tolerates missing names.
    TextBlock block = (this.columns == null) ? null : (TextBlock) this.columns.get(column);

    if (block == null)
    {
      throw new AssertionError("No existe la columna: " + column);
    }

    return block;
  }

  /**
   * The hidden set is read only by addUnderlines in per-column mode.
   */
  public void setColumnVisible(String column, boolean visible)
  {
    if (visible)
    {
      if (this.hiddenColumns != null)
      {
        this.hiddenColumns.remove(column);
      }
    }

    else
    {
      if (this.hiddenColumns == null)
      {
        this.hiddenColumns = new HashSet();
      }

      this.hiddenColumns.add(column);
    }
  }

  public void setSpanLines(boolean spanLines)
  {
    this.spanLines = spanLines;
  }

  public void setRenderer(String column, VerticalAlignment vAlign)
  {
    this.getColumn(column).setVerticalAlignment(vAlign);
  }

  public Rectangle getColumnBounds(String column)
  {
    return this.getColumn(column).getBounds();
  }

  public Rectangle getSpanBounds(String column1, String column2)
  {
    // The span runs from the left edge of column1 to the right edge of column2 and takes its y and
    // height from column2. Example: x 10 and a second column at x 100 with width 50 gives width
    // 140.
    int x1 = this.getColumn(column1).getBounds().x;
    Rectangle bounds = this.getColumn(column2).getBounds();

    return new Rectangle(x1, bounds.y, bounds.width + bounds.x - x1, bounds.height);
  }

  public void setColumnContent(String column, Formatter renderer)
  {
    this.getColumn(column).setFormatter(renderer);
  }

  public void setColumnText(String column, String text)
  {
    this.getColumn(column).setText(text);
    // Marks the row as changed, so the next updateHeights does not add a blank line.
    this.layoutValid = false;
  }

  public void setColumnValue(String column, Object value)
  {
    this.getColumn(column).setValue(value);
    this.layoutValid = false;
  }

  public void setColumnValueIfExists(String column, Object value)
  {
    TextBlock block = (TextBlock) this.columns.get(column);

    if (block != null)
    {
      block.setValue(value);
      this.layoutValid = false;
    }
  }

  public void clearColumn(String column)
  {
    this.getColumn(column).clear();
    this.layoutValid = false;
  }

  /**
   * Moves all columns to the tallest current Y. If nothing changed since the last advance, one
   * line height is added, which gives a blank row. Example: Y values 40 and 52 after new text
   * become 52; a second call with no changes gives 52 plus the line height.
   */
  public void updateHeights()
  {
    int y = this.getMaxColumnHeight();

    if (this.layoutValid)
    {
      y += this.textStyle.getLineHeight();
    }
    else
    {
      this.layoutValid = true;
    }

    Iterator it = this.columns.values().iterator();

    while (it.hasNext())
    {
      ((TextBlock) it.next()).setCurrentY(y);
    }
  }

  public void insertShape(int index, Element newShape)
  {
    if (this.shapes == null)
    {
      this.shapes = new ArrayList();
    }

    // Shapes are painted in list order, so a lower index is drawn first and lies underneath.
    this.shapes.add(index, newShape);
  }

  public void addShape(Element shape)
  {
    if (this.shapes == null)
    {
      this.shapes = new ArrayList();
    }

    this.shapes.add(shape);
  }

  private void addLine(HorizontalRule line)
  {
    if (this.lines == null)
    {
      this.lines = new ArrayList();
    }

    this.lines.add(line);
  }

  /**
   * Draws a 1-unit gray rule from the left of column1 to the right of column2. It sits below the
   * lower of the two current Y values by half the gap between line height and half line height.
   * Example: line height 12 and half 6 give an offset of 3, so Y values 40 and 52 put the rule top
   * at 54.
   */
  public void addUnderline(String column1, String column2)
  {
    if (!this.linesEnabled)
    {
      return;
    }

    TextBlock block1 = this.getColumn(column1);
    TextBlock block2 = this.getColumn(column2);

    Rectangle bounds = block2.getBounds();
    int x1 = block1.getBounds().x, x2 = bounds.width + bounds.x - x1, y = (this.textStyle.getLineHeight() - this.textStyle.getHalfLineHeight()) / 2 + Math.max(block1.getCurrentY(), block2.getCurrentY());

    this.addLine(new HorizontalRule(x1, y - 1, x2, 1, PrintLayout.getGrayLevel84(), true));
  }

  public void addUnderlines(Collection columns)
  {
    if (!this.linesEnabled)
    {
      return;
    }

    // In span mode one rule covers the leftmost column through the column that ends furthest
    // right, and hidden columns are ignored. An empty collection leaves both names null, so
    // getColumn throws.
    if (this.spanLines)
    {
      int minX = Integer.MAX_VALUE, maxX = 0;
      Rectangle bounds;
      String minColumn = null, maxColumn = null;
      Iterator it = columns.iterator();

      while (it.hasNext())
      {
        String column = (String) it.next();
        bounds = this.getColumn(column).getBounds();

        if (minX > bounds.x)
        {
          minX = bounds.x;
          minColumn = column;
        }

        if (maxX < bounds.x + bounds.width)
        {
          maxX = bounds.x + bounds.width;
          maxColumn = column;
        }
      }

      this.addUnderline(minColumn, maxColumn);
    }
    else
    {
      Iterator it = columns.iterator();

      while (it.hasNext())
      {
        String column = (String) it.next();

        if (this.hiddenColumns == null || !this.hiddenColumns.contains(column))
        {
          this.addUnderline(column, column);
        }
      }
    }
  }

  public void layoutAndUnderline(Collection columns)
  {
    this.updateHeights();
    this.addUnderlines(columns);
  }

  public void underlineAllColumns()
  {
    this.layoutAndUnderline(this.columns.keySet());
  }

  public void layoutAndUnderline(String column1, String column2)
  {
    this.updateHeights();
    this.addUnderline(column1, column2);
  }

  /**
   * Draws a black rule below the tallest column and moves every column to the rule's Y, so the
   * next row starts under it.
   */
  public void addSeparator(String column1, String column2)
  {
    Rectangle bounds2 = this.getColumn(column2).getBounds();
    int x1 = this.getColumn(column1).getBounds().x;
    int y = this.getMaxColumnHeight();
    int width = bounds2.width + bounds2.x - x1;
    y += (this.textStyle.getLineHeight() - this.textStyle.getHalfLineHeight()) / 2;

    this.addLine(new HorizontalRule(x1, y, width, 1, Color.black, true));

    Iterator it = this.columns.values().iterator();

    while (it.hasNext())
    {
      ((TextBlock) it.next()).setCurrentY(y);
    }
  }

  public void setTitle(String column, String title)
  {
    // A column in a different style has its title in the helper column created by layoutColumns.
    if (this.getColumn(column).getTextStyle() != this.textStyle)
    {
      column = "titulo_" + column;
    }

    this.setColumnText(column, title);
    this.clearColumn(column);
  }

  /**
   * Writes the stored titles of the group into their title cells and advances rows. It then finds
   * the group's horizontal extent and lowest current Y, optionally draws a black rule there, and
   * moves every column to that Y. The list must not be empty, because its first entry sets the
   * starting extent.
   */
  public void underlineGroup(ArrayList columns, boolean addLine)
  {
    Iterator it = columns.iterator();

    while (it.hasNext())
    {
      String column = (String) it.next();
      String title = (String) this.titles.get(column);

      if (title != null)
      {
        TextBlock block = this.getColumn(column);

        if (block.getTextStyle() != this.textStyle)
        {
          block = this.getColumn("titulo_" + column);
        }

        block.setText(title);
        this.layoutValid = false;
      }
    }

    this.updateHeights();

    TextBlock block = this.getColumn((String) columns.get(0));
    Rectangle bounds = block.getBounds();

    int minX = bounds.x, maxX = bounds.x + bounds.width, y = 0;
    it = columns.iterator();

    while (it.hasNext())
    {
      String column = (String) it.next();

      block = this.getColumn(column);
      bounds = block.getBounds();
      int blockY = block.getCurrentY();

      if (minX > bounds.x)
      {
        minX = bounds.x;
      }

      if (maxX < bounds.x + bounds.width)
      {
        maxX = bounds.x + bounds.width;
      }

      if (y < blockY)
      {
        y = blockY;
      }
    }

    if (addLine)
    {
      y += (this.textStyle.getLineHeight() - this.textStyle.getHalfLineHeight()) / 2;
      this.addLine(new HorizontalRule(minX, y, maxX - minX, 1, Color.black, true));
    }

    Iterator iterator = this.columns.values().iterator();

    while (iterator.hasNext())
    {
      ((TextBlock) iterator.next()).setCurrentY(y);
    }
  }

  public void underlineGroup(ArrayList columns)
  {
    this.underlineGroup(columns, true);
  }

  public void setAllColumnsY(int y)
  {
    Iterator it = this.columns.values().iterator();

    while (it.hasNext())
    {
      ((TextBlock) it.next()).setCurrentY(y);
    }
  }

  public int getContentHeight()
  {
    return this.contentHeight;
  }

  /**
   * Calls update on each block before reading its current Y; with no columns it returns 0.
   */
  public int getMaxColumnHeight()
  {
    Iterator it = this.columns.values().iterator();
    int y = 0;

    while (it.hasNext())
    {
      TextBlock block = (TextBlock) it.next();
      block.update();

      int blockY = block.getCurrentY();

      if (y < blockY)
      {
        y = blockY;
      }
    }

    return y;
  }

  public int getTotalHeight()
  {
    // The tallest Y plus half a line and 2 units.
    return this.getMaxColumnHeight() + this.textStyle.getLineHeight() / 2 + 2;
  }

  public int getMinX()
  {
    return this.getMinX(0);
  }

  /**
   * Returns the smallest per-block minimum X, or Integer.MAX_VALUE when there are no columns.
   */
  public int getMinX(int margin)
  {
    Iterator it = this.columns.values().iterator();
    int x = Integer.MAX_VALUE;

    while (it.hasNext())
    {
      int blockX = ((TextBlock) it.next()).getMinX(margin);

      if (x > blockX)
      {
        x = blockX;
      }
    }

    return x;
  }

  /**
   * Height of the header: the tallest column's current Y, where the first row goes.
   */
  public int getPageOffset()
  {
    return this.getMaxColumnHeight();
  }

  /**
   * Rows that fit below the header when space units are kept free at the bottom. A negative space
   * adds room, so -getPageOffset() counts the rows of a page without header.
   */
  public int getPageRows(int space)
  {
    // Integer division rounds down and the result never goes below 0. Example: height 800, offset
    // 100, space 20 and line height 12 give 680/12 = 56 rows.
    return Math.max(0, (this.getBounds().height - this.getPageOffset() - space) / this.textStyle.getLineHeight());
  }

  /**
   * Rows of a full page: the group size that page-filling helpers pad to.
   */
  public int getWidth()
  {
    return this.getPageRows(0);
  }

  public int getColumnHeight(String column)
  {
    return this.getColumn(column).getTextHeight();
  }

  public LinkedList getCells(String column, String pattern)
  {
    return this.getColumn(column).findCells(pattern);
  }

  public LinkedList getCellRange(String column, String min, String max)
  {
    return this.getColumn(column).findCellRange(min, max);
  }

  public final int getColumnWidth(String column)
  {
    return this.getColumn(column).getCurrentY();
  }

  public final FontStyles getColumnStyle(String column)
  {
    return this.getColumn(column).getTextStyle();
  }

  public void setHeader(Rectangle bounds, String text, FontStyles textStyle)
  {
    this.header = new TextLabel(bounds, text, textStyle, null, PrintLayout.getGrayLevel70());
    this.header.setOutlined(true);
  }

  /**
   * Paint order sets the layering: shapes, then rules, then the header, then the column text on
   * top.
   */
  @Override
  public void paint(RenderContext rs, Graphics2D g)
  {
    if (this.shapes != null)
    {
      this.paintAll(rs, g, this.shapes);
    }

    if (this.lines != null)
    {
      Rectangle clipBounds = g.getClipBounds();
      // With no clip the search starts from Y 0; otherwise it starts 1 unit above the clip top.
      Integer clipY = (clipBounds == null) ? 0 : (clipBounds.y - 1);
      // RowYComparator compares a rule's top Y with the Integer key, so the list and the key can
      // be searched together.
      int index = Collections.binarySearch(this.lines, clipY, new RowYComparator(this));

      if (index < 0)
      {
        // A missing key is turned into its insertion point, which is the first rule at or below
        // the key.
        index = -index - 1;
      }

      int lineCount = this.lines.size();

      for (int i = index; i < lineCount; i++)
      {
        HorizontalRule line = (HorizontalRule) this.lines.get(i);
        Rectangle lineBounds = line.getBounds();

        // Widened by 1 unit on each side, so a rule on the clip edge is still painted.
        if (g.hitClip(lineBounds.x - 1, lineBounds.y - 1, lineBounds.width + 2, lineBounds.height + 2))
        {
          line.paint(rs, g);
        }

        if (clipY.intValue() > lineBounds.y + lineBounds.height)
        {
          break;
        }
      }
    }

    if (this.header != null)
    {
      super.paintElement(rs, g, this.header);
    }

    if (this.columns != null)
    {
      this.paintAll(rs, g, this.columns.values());
    }
  }

  private void paintAll(RenderContext rs, Graphics2D g, Collection elements)
  {
    Iterator it = elements.iterator();

    while (it.hasNext())
    {
      Element element = (Element) it.next();

      super.paintElement(rs, g, element);
    }
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    // Layout after the superclass data: for each of columns, titles and rules, a short count and
    // then the entries, followed by shapes and the header written as objects. Null and empty both
    // write a count of 0.
    super.writeExternal(out);

    if (this.columns == null)
    {
      out.writeShort(0);
    }
    else
    {
      // Counts are written as shorts, so readExternal's loops read back only counts up to 32767.
      out.writeShort(this.columns.size());

      Iterator i = this.columns.entrySet().iterator();

      while (i.hasNext())
      {
        Map.Entry entry = (Map.Entry) i.next();
        out.writeUTF((String) entry.getKey());
        ((TextBlock) entry.getValue()).writeExternal(out);
      }
    }

    if (this.titles == null)
    {
      out.writeShort(0);
    }
    else
    {
      out.writeShort(this.titles.size());

      Iterator i = this.titles.entrySet().iterator();

      while (i.hasNext())
      {
        Map.Entry entry = (Map.Entry) i.next();
        out.writeUTF((String) entry.getKey());
        out.writeUTF((String) entry.getValue());
      }
    }

    if (this.lines == null)
    {
      out.writeShort(0);
    }
    else
    {
      out.writeShort(this.lines.size());

      Iterator i = this.lines.iterator();

      while (i.hasNext())
      {
        ((HorizontalRule) i.next()).writeExternal(out);
      }
    }

    if (this.shapes == null)
    {
      out.writeShort(0);
    }
    else
    {
      out.writeShort(this.shapes.size());

      Iterator it = this.shapes.iterator();

      while (it.hasNext())
      {
        out.writeObject(it.next());
      }
    }

    out.writeObject(this.header);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    super.readExternal(in);

    // A count of 0 leaves the field as it is, so on a fresh instance columns stays an empty map
    // and the other fields stay null. spacers, columnOrder and lastColumn are not restored.
    short count = in.readShort();

    if (count > 0)
    {
      this.columns = new LinkedHashMap(count);

      for (int i = 0; i < count; i++)
      {
        String key = in.readUTF();
        TextBlock block = new TextBlock();
        block.readExternal(in);

        this.columns.put(key, block);
      }
    }

    count = in.readShort();

    if (count > 0)
    {
      this.titles = new LinkedHashMap(count);

      for (int i = 0; i < count; i++)
      {
        this.titles.put(in.readUTF(), in.readUTF());
      }
    }

    count = in.readShort();

    if (count > 0)
    {
      this.lines = new ArrayList(count);

      for (int i = 0; i < count; i++)
      {
        // Each rule is rebuilt through HorizontalRule(true) and then filled from the stream.
        HorizontalRule line = new HorizontalRule(true);
        line.readExternal(in);
        this.lines.add(line);
      }
    }

    count = in.readShort();

    if (count > 0)
    {
      this.shapes = new ArrayList(count);

      for (int i = 0; i < count; i++)
      {
        this.shapes.add((Element) in.readObject());
      }
    }

    this.header = (TextLabel) in.readObject();
  }
}
