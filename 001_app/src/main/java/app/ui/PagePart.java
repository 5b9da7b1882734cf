package app.ui;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * One slot of a sheet holding several parts (receipts), placed by its index: slots run across
 * cols columns and then down, separated by the column and row gaps. It paints the shared content,
 * then its own children (the slot's data), then the label over both (the copy mark).
 */
public class PagePart extends Group
{
  private Group content;
  private Element label;
  private boolean colored = true;
  private double scale = 1;

  public PagePart()
  {
  }

  /**
   * index counts from 0 within the sheet of rowsPerPage slots. When the slots and gaps of a sheet
   * do not fit pageBounds, every part shrinks by the same factor (three 550 x 240 receipts with
   * 42 pt gaps on a 538 x 756 body are drawn at 0.94).
   */
  public PagePart(Rectangle pageBounds, Dimension partSize, int rowsPerPage, int cols, int colSeparation, int rowSeparation, int index)
  {
    super(0, 0, partSize.width, partSize.height);
    int slot = index % rowsPerPage;
    int rows = (rowsPerPage + cols - 1) / cols;
    scale = Math.min(1.0, Math.min(
        (pageBounds.width - (cols - 1) * colSeparation) / (double)(cols * partSize.width),
        (pageBounds.height - (rows - 1) * rowSeparation) / (double)(rows * partSize.height)));
    Rectangle bounds = getBounds();
    bounds.width = (int)Math.ceil(partSize.width * scale);
    bounds.height = (int)Math.ceil(partSize.height * scale);
    bounds.x = (slot % cols) * (bounds.width + colSeparation);
    bounds.y = (slot / cols) * (bounds.height + rowSeparation);
  }

  public void setContent(Group content)
  {
    this.content = content;
  }

  public void setLabel(Element label)
  {
    this.label = label;
  }

  /**
   * False paints the part's images in gray.
   */
  public void setColored(boolean colored)
  {
    this.colored = colored;
  }

  @Override
  public void paint(RenderContext rc, Graphics2D g)
  {
    boolean original = rc.usesOriginalImages();
    rc.setOriginalImages(colored);
    g = (Graphics2D)g.create();
    g.scale(scale, scale);

    if(content != null)
    {
      paintElement(rc, g, content);
    }

    super.paint(rc, g);

    if(label != null)
    {
      paintElement(rc, g, label);
    }

    rc.setOriginalImages(original);
    g.dispose();
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    super.writeExternal(out);
    out.writeObject(content);
    out.writeObject(label);
    out.writeBoolean(colored);
    out.writeDouble(scale);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    super.readExternal(in);
    content = (Group)in.readObject();
    label = (Element)in.readObject();
    colored = in.readBoolean();
    scale = in.readDouble();
  }
}
