/*
 * Draws, in a 20-by-20 design space, two slanted light blue parallelograms, each with a white
 * inner stroke and a black outline, plus black strokes from their corners.
 */
package app.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;

class BookIcon extends ScalableIcon
{
	BookIcon()
	{
		super(20, 20);
		// The design is rendered at 18 by 18, or larger when the preferred font size exceeds 12; a
		// font size of 16 gives 24 pixels.
		rerender(18, 18);
	}
	
	@Override
	protected void drawIcon(Graphics2D g) 
	{
		Color bk = new Color(216, 216, 255);
		Color fg = Color.black;
		Color wh = Color.white;
		
		Polygon poly = new Polygon();	
		poly.addPoint(3, 6);
		poly.addPoint(7, 8);
		poly.addPoint(7, 15);
		poly.addPoint(3, 13);
		g.setColor(bk);
		g.fillPolygon(poly);
		g.setColor(wh);
		g.drawLine(4, 9, 6, 12);
		g.setColor(fg);
		g.drawPolygon(poly);
		
		poly.reset();
		poly.addPoint(9, 9);
		poly.addPoint(14, 11);
		poly.addPoint(14, 18);
		poly.addPoint(9, 16);
		g.setColor(bk);
		g.fillPolygon(poly);		
		g.setColor(wh);
		g.drawLine(10, 12, 12, 15);
		g.setColor(fg);
		g.drawPolygon(poly);
		
		g.drawLine(3, 6, 9, 2);
		g.drawLine(9, 2, 10, 3);
		g.drawLine(10, 3, 10, 4);
		g.drawLine(7, 8, 9, 9);
		
		g.drawLine(14, 11, 17, 6);
		g.drawLine(17, 6, 18, 7);
		g.drawLine(18, 7, 18, 8);
	}
}
