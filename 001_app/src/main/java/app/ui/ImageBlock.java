/*
 * Paints an image scaled evenly to fit its element bounds, and serializes it as the superclass
 * state followed by a length-prefixed copy of the image bytes; readExternal must read the same
 * fields in the same order to rebuild the image.
 */
package app.ui;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An image fitted into its bounds, keeping its proportions, at the top left. The image bytes are
 * stored with the element.
 */
public class ImageBlock extends Element implements Externalizable
{
  private ImageData image;

  public ImageBlock()
  {
  }

  public ImageBlock(Rectangle bounds, ImageData image)
  {
    super(bounds);
    this.image = image;
  }

  @Override
  public void paint(RenderContext rc, Graphics2D g)
  {
    int w = image.getWidth(), h = image.getHeight();
    if(w <= 0  ||  h <= 0)
    {
      return;
    }

    Rectangle bounds = getBounds();
    // The smaller ratio keeps proportions: bounds 200x100 and image 400x100 give min(0.5, 1.0) =
    // 0.5, drawing 200x50.
    double scale = Math.min(bounds.width / (double)w, bounds.height / (double)h);
    // Scaling a copy leaves the caller's Graphics transform unchanged.
    Graphics2D scaled = (Graphics2D)g.create();
    scaled.scale(scale, scale);
    image.draw(rc, scaled, 0, 0);
    scaled.dispose();
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    super.writeExternal(out);
    byte[] data = image.getData();
    out.writeInt(data.length);
    out.write(data);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    super.readExternal(in);
    byte[] data = new byte[in.readInt()];
    in.readFully(data);
    image = new ImageData(data);
  }
}
