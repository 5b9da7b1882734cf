/*
 * Passes pages from the delegate through unchanged. It updates the export frame's page label at
 * most about once every 500 ms, and only while pdfWriter is set.
 */
package app.ui;

import java.awt.Rectangle;

class ThrottledExportSource extends PageSource {
	
	final PdfExportFrame frame;
	private PageSource delegate;
	private long lastUpdate = 0;
	
	ThrottledExportSource(PdfExportFrame frame, PageSource delegate) {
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
		if (page != null && frame.pdfWriter != null && now - lastUpdate > 500) {
			// No actualizar la etiqueta con el número de página varias veces
			// por segundo.
			frame.statusLabel.setText("Página:  " + pageNo);
			lastUpdate = now;
		}
		return page;
	}
}
