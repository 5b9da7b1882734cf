package app.ui;

import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * Observer for images that are loaded at once: it asks for more updates until the image is
 * complete or has failed.
 */
class DefaultImageObserver implements ImageObserver
{
  @Override
  public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
  {
    return (infoflags & (ALLBITS | ABORT)) == 0;
  }
}
