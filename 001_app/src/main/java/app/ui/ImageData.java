/*
 * Wraps encoded image bytes, decodes them once through ImageIcon at construction, and draws either
 * the decoded image or a grayscale copy, as chosen per call by the RenderContext. The grayscale
 * copy is built on first request and then reused.
 */
package app.ui;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import javax.swing.ImageIcon;

public class ImageData 
{
    private byte[]      data;
    private Image       image; // imagen original
    private Image       buffer; // copia en escala de grises
    private static final ImageObserver observer = new DefaultImageObserver();

    public ImageData(byte[] bytes) 
      {
        data = bytes;
        image = (new ImageIcon(this.data)).getImage();
      }

    public byte[] getData()
      {
        return this.data;
      }

    /**
     * Synchronized so concurrent first calls build the copy only once; drawing into a
     * TYPE_BYTE_GRAY image is what converts it to grayscale.
     */
    public synchronized Image getBufferedImage() 
      {
        if (this.buffer == null) 
        {
            this.buffer = new BufferedImage(this.getWidth(),
                            this.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            this.buffer.getGraphics().drawImage(this.image, 0, 0, observer);
        }
        return this.buffer;
      }

    public int getWidth() 
      {
        return this.image.getWidth(observer);
      }

    public int getHeight() 
      {
            return this.image.getHeight(observer);
      }

    public void draw(RenderContext 
                     rctx, Graphics2D g2, int x, int y) 
      {
        Image img = rctx.usesOriginalImages()
                    ? this.image : this.getBufferedImage();
        g2.drawImage(img, x, y, observer);
      }
}
