/*
 * A component that hands all of its painting to its owning ImagePanel's paintImage.
 */
package app.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

class ImageCanvas extends JComponent 
{
	final ImagePanel owner;

	ImageCanvas(ImagePanel owner) {
		this.owner = owner;
	}

	@Override
	public void paint(Graphics g) 
	{
		owner.paintImage((Graphics2D) g);
	}
}
