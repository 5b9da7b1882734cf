/*
 * Passes pages from the delegate through unchanged. It updates the print frame's page label at
 * most about once every 500 ms, and only while printJob is set.
 */
package app.ui;

import java.awt.Rectangle;

class ThrottledPageSource extends PageSource {
	
	final PrintJobFrame frame;
	private PageSource delegate;
	private long lastUpdate = 0;
	
	ThrottledPageSource(PrintJobFrame frame, PageSource delegate) {
		super(null);
		this.frame = frame;
		this.delegate = delegate;
	}
	
	@Override
	public Rectangle getBounds() {
		return delegate.getBounds();
	}
	
	@Override
	public PageFrame pageAt(int pageNo) {
		PageFrame page = delegate.pageAt(pageNo);
		long now = System.currentTimeMillis();
		
		// For example, an update at time t is followed by a skipped call at t+300, and t+600
		// updates again. Null pages never update.
		if (page != null && frame.printJob != null && now - lastUpdate > 500) {
			// No actualizar la etiqueta con el número de página varias veces
			// por segundo.
			frame.statusLabel.setText("Página:  " + pageNo);
			lastUpdate = now;
		}
		return page;
	}
	
}
