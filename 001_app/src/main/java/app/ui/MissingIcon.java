package app.ui;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Blank 16 by 16 icon given in place of an icon file that is missing.
 */
class MissingIcon extends ImageIcon
{
    MissingIcon()
    {
        super(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }
}
