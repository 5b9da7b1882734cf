/*
 * An image icon whose picture drawIcon draws in a width-by-height design space. The picture is
 * rendered into a transparent ARGB image scaled to the requested size. rerender fills this icon
 * itself, while scaled returns a new icon drawn from the same design.
 */
package app.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public abstract class ScalableIcon extends ImageIcon 
{
	protected int width, height;

	protected ScalableIcon(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	protected void rerender(int w, int h) 
	{
		renderTo(this, w, h);
	}

	public ImageIcon scaled(int w, int h) 
	{
		ScaledIcon si = new ScaledIcon(this, w, h);
		renderTo(si, w, h);
		return si;
	}

	private void renderTo(ImageIcon icon, int w, int h) 
	{
		int baseSize = PreferencesDialog.getFontSize();
		double scaleX = 0.0;
		double scaleY = 0.0;
		boolean scaleNeeded = false;

		// Only the icon's own rendering grows with the font preference, and only above 12: at 14,
		// a width of 18 becomes 18*14/12 = 21.
		if (this == icon && baseSize > 12) {
			w = w * baseSize / 12;
			h = h * baseSize / 12;
		}

		if (w != width || this.height != h) {
			// The factors come from this icon's design size even for scaled(), since renderTo runs
			// on the source: 18 over 20 gives 0.9.
			scaleX = (double) w / width;
			scaleY = (double) h / height;
			scaleNeeded = true;
		}

		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = (Graphics2D) bi.getGraphics();
		g2.setStroke(new BasicStroke(1.0F, 1, BasicStroke.JOIN_ROUND));
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		if (scaleNeeded) {
			g2.scale(scaleX, scaleY);
		}

		// Limpiar área
		g2.setColor(new Color(0, 0, 0, 0));
		g2.fillRect(0, 0, w, h);

		drawIcon(g2);
		icon.setImage(bi);
	}

	protected abstract void drawIcon(Graphics2D g);
}
