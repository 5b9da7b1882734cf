package app.ui;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Box layout of a page area. A vertical section stacks its children from the top down, a
 * horizontal one places them side by side from the left. Each child gets a fixed extent (a
 * positive size) or a share of what is left (a negative size is its weight, as in ColumnTable).
 * layout gives every child, nested sections included, its bounds in the coordinates of the
 * outermost section.
 */
public class Section extends Element
{
  /**
   * Gap put in by newRow between the parts before and after it.
   */
  private static final int ROW_GAP = 5;

  private final boolean vertical;
  private final ArrayList children = new ArrayList();
  private final ArrayList sizes = new ArrayList();

  public Section(boolean vertical)
  {
    this.vertical = vertical;
  }

  public Section(Rectangle bounds, boolean vertical)
  {
    this(bounds.x, bounds.y, bounds.width, bounds.height, vertical);
  }

  public Section(int height, boolean vertical)
  {
    this(0, 0, 0, height, vertical);
  }

  public Section(int x, int y, int width, int height, boolean vertical)
  {
    super(x, y, width, height);
    this.vertical = vertical;
  }

  /**
   * size > 0 is the child's height (vertical) or width (horizontal); size < 0 its weight.
   */
  public void add(Element child, int size)
  {
    children.add(child);
    sizes.add(Integer.valueOf(size));
  }

  /**
   * Empty space of the given size or weight.
   */
  public void addGap(int size)
  {
    add(null, size);
  }

  /**
   * Separates the parts added before from those added after by a small gap.
   */
  public void newRow()
  {
    addGap(ROW_GAP);
  }

  /**
   * Gives each child its bounds inside this section's bounds, then lays out nested sections.
   */
  public void layout()
  {
    Rectangle bounds = getBounds();
    int total = vertical ? bounds.height : bounds.width;
    int fixed = 0, weights = 0;

    for(Iterator it = sizes.iterator();  it.hasNext();)
    {
      int size = ((Integer)it.next()).intValue();
      if(size < 0)
      {
        weights += size;
      }
      else
      {
        fixed += size;
      }
    }

    int free = Math.max(0, total - fixed), left = free, position = vertical ? bounds.y : bounds.x;
    int lastWeighted = -1;
    for(int i = 0;  i < sizes.size();  i++)
    {
      if(((Integer)sizes.get(i)).intValue() < 0)
      {
        lastWeighted = i;
      }
    }

    for(int i = 0;  i < children.size();  i++)
    {
      int size = ((Integer)sizes.get(i)).intValue();
      int extent;

      if(size >= 0)
      {
        extent = size;
      }
      else if(i == lastWeighted)
      {
        // the rounding remainder goes to the last weighted child
        extent = left;
      }
      else
      {
        extent = free * size / weights;
        left -= extent;
      }

      Element child = (Element)children.get(i);
      if(child != null)
      {
        Rectangle r = child.getBounds();
        if(vertical)
        {
          r.setBounds(bounds.x, position, bounds.width, extent);
        }
        else
        {
          r.setBounds(position, bounds.y, extent, bounds.height);
        }

        if(child instanceof Section)
        {
          ((Section)child).layout();
        }
        else if(child instanceof ColumnTable)
        {
          // the table's columns share out its new width
          ((ColumnTable)child).fitWidth();
        }
      }

      position += extent;
    }
  }

  /**
   * The bounds of the section, for a Group of the same area.
   */
  public Rectangle getElements()
  {
    return new Rectangle(getBounds());
  }

  /**
   * A Group of this section's area holding what the laid-out parts draw: letterheads, styled
   * boxes and labels. Tables and placeholder cells only take their place here; their content is
   * added per page. Table columns added since layout are fitted to the table width.
   */
  public Group build()
  {
    Group group = new Group(getBounds());
    addElements(group, getBounds());
    return group;
  }

  private void addElements(Group group, Rectangle origin)
  {
    for(Iterator it = children.iterator();  it.hasNext();)
    {
      Element child = (Element)it.next();
      Element drawn = null;

      if(child instanceof Section)
      {
        ((Section)child).addElements(group, origin);
      }
      else if(child instanceof LetterheadImpl)
      {
        drawn = ((LetterheadImpl)child).buildElement();
      }
      else if(child instanceof PageLayout)
      {
        drawn = ((PageLayout)child).toElement();
      }
      else if(child instanceof TextLabel)
      {
        drawn = child;
      }
      else if(child instanceof ColumnTable)
      {
        // columns added after layout (ReportBase.applyFormat) get their width now
        ((ColumnTable)child).fitWidth();
      }

      if(drawn != null)
      {
        // the group paints its children relative to its own corner
        drawn.getBounds().translate(-origin.x, -origin.y);
        group.addChild(drawn);
      }
    }
  }
}
