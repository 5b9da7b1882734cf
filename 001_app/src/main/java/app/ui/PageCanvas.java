/*
 * Paints the owning PageView's bottom and top pages, scaled by its zoom, and reports the view's
 * shared canvasSize as its preferred size.
 */
package app.ui;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

class PageCanvas extends JComponent {
	
	final PageView owner;
	
	PageCanvas(PageView owner) {
		this.owner = owner;
	}
	
	@Override
	public void paint(Graphics g) {
		// Zoom starts at 0.0 until setZoom is called, so nothing is painted before then.
		if (owner.zoom < 0.01) {
			return;
		}
		RenderContext ctx = RenderContext.current();
		Graphics2D g2 = (Graphics2D) g;
		g2.scale(owner.zoom, owner.zoom);
		// The translate comes after the scale, so it works in page units: pages whose bounds start
		// at x=10 shift by -8, landing at 2 inside the 4-unit padding.
		g2.translate(2 - owner.pageBounds.x, 2 - owner.pageBounds.y);
		g2.setStroke(new BasicStroke(1f));
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		
		// The bottom page is painted first, so the top page overlays it.
		if (owner.bottomPage != null) {
			Element.paintElement(ctx, g2, owner.bottomPage);
		}
		if (owner.topPage != null) {
			Element.paintElement(ctx, g2, owner.topPage);
		}
	}
	
	@Override
	public Dimension getPreferredSize() {
		if (owner.canvasSize == null) {
			return super.getPreferredSize();
		} else {
			return owner.canvasSize;
		}
	}
	
}
