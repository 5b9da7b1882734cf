/*
 * Runs ReceiptPrintFrame.markPrinted, which deletes and commits the printed receipts, as a
 * BackgroundTask reporting to the given context.
 */
package app.ui;

import java.sql.SQLException;

class MarkPrintedTask extends BackgroundTask {
	final ReceiptPrintFrame frame;
	
	
	MarkPrintedTask (final ReceiptPrintFrame frame, final MessageHandler context) {
		super (context);
		this.frame = frame;
	}


	@Override
	public void perform() throws SQLException {
		this.frame.markPrinted ();
	}
}
