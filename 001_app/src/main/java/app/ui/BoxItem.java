/*
 * Draws a box in local coordinates, starting at the Graphics origin and sized by the element's
 * bounds. It fills it with fillColor, then outlines it with strokeColor, using a plain or rounded
 * rectangle depending on the arc sizes. It also serializes the colours, stroke width and arcs
 * after the superclass state.
 */
package app.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Este objeto representa un rectángulo de color con un borde opcional.
 */
public class BoxItem extends Element implements Externalizable {
	
	/**
	 * A null fillColor skips the fill, and a null strokeColor skips the outline, so a box with
	 * both null paints nothing.
	 */
	private Color fillColor;
	private Color strokeColor;
	private float strokeWidth = 1;
	private int arcWidth = 0;
	private int arcHeight = 0;
	
	public BoxItem() {
	}
	
	public BoxItem(Rectangle bounds, Color fill, Color stroke) {
		this(bounds.x, bounds.y, bounds.width, bounds.height, fill, stroke);
	}
	
	public BoxItem(int x, int y, int width, int height,
			Color fill, Color stroke) {
		this(x, y, width, height, fill, stroke, 0, 0);
	}
	
	public BoxItem(int x, int y, int width, int height,
			Color fill, Color stroke, int arcWidth, int arcHeight) {
		super(x, y, width, height);
		this.fillColor = fill;
		this.strokeColor = stroke;
		this.arcWidth = arcWidth;
		this.arcHeight = arcHeight;
	}
	
	@Override
	public void paint(RenderContext ctx, Graphics2D g) {
		// With no outline, a zero-width stroke is set on g and is left on it after paint returns.
		if (strokeColor == null) {
			g.setStroke(new BasicStroke(0f));
		}
		Rectangle bounds = getBounds();
		
		if (fillColor != null) {
			g.setColor(fillColor);
			
			// Only when both arcs are 0 is a plain rectangle used; arcs of 0 and 8, for example,
			// already give rounded corners.
			if (arcWidth == 0 && arcHeight == 0) {
				g.fillRect(0, 0, bounds.width, bounds.height);
			} else {
				g.fillRoundRect(0, 0, bounds.width, bounds.height, arcWidth, arcHeight);
			}
		}
		if (strokeColor != null) {
			g.setColor(strokeColor);
			g.setStroke(new BasicStroke(strokeWidth));
			
			if (arcWidth == 0 && arcHeight == 0) {
				g.drawRect(0, 0, bounds.width, bounds.height);
			} else {
				g.drawRoundRect(0, 0, bounds.width, bounds.height, arcWidth, arcHeight);
			}
		}
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// A null colour is written as 0, and readExternal treats 0 as absent, so a colour whose
		// ARGB value is 0 also reads back as null.
		int rgb0 = fillColor == null ? 0 : fillColor.getRGB();
		int rgb1 = strokeColor == null ? 0 : strokeColor.getRGB();
		out.writeInt(rgb0);
		out.writeInt(rgb1);
		out.writeFloat(strokeWidth);
		// Arcs are stored as shorts, so only values in -32768..32767 survive the round trip.
		out.writeShort(arcWidth);
		out.writeShort(arcHeight);
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Fields must be read in exactly the order writeExternal wrote them; a 0 colour leaves the
		// field unchanged.
		super.readExternal(in);
		int rgb0 = in.readInt();
		int rgb1 = in.readInt();
		
		if (rgb0 != 0) {
			fillColor = new Color(rgb0, true);
		}
		if (rgb1 != 0) {
			strokeColor = new Color(rgb1, true);
		}
		strokeWidth = in.readFloat();
		arcWidth = in.readShort();
		arcHeight = in.readShort();
	}
}
