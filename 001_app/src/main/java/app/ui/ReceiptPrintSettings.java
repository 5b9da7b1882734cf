/*
 * Holds the print run's settings: the receipt layout built from the format record params2, and
 * pageCount, the slots each receipt takes. It supplies ReceiptReport as the body source and
 * ReceiptPageBuilder as the header source, both of which read these fields.
 */
package app.ui;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

class ReceiptPrintSettings extends ReportThread {
	final ReceiptPrintReport app;
	ReceiptLayout layout;
	int pageCount, pageLimit = 0;

	
	ReceiptPrintSettings (final ReceiptPrintReport app, final Row params, final Dimension pageSize,
			final Insets insets, final Row params2) {

		super (app, params, pageSize, insets);
		this.app = app;
		// NUMCOPIAS plus the original: with 2 copies, each receipt fills 3 slots.
		this.pageCount = params.getIntByName ("NUMCOPIAS") + 1;
		this.layout = new ReceiptLayout (this, params2);
	}
	
	
	public @Override
	PageSource createLayout (final Rectangle rectangle, final Connection connection, final Row params) throws SQLException {
		return new ReceiptReport (this, rectangle, connection, params);
	}


	public @Override PageSource createHeaderLayout (final Rectangle rectangle, final Connection connection, final Row params) {
		return new ReceiptPageBuilder (this, rectangle);
	}
}
