package app.ui;

import java.sql.SQLException;

class MarkPrintedTask extends ActionBase2 {
	final ReceiptPrintFrame frame;
	
	
	MarkPrintedTask (final ReceiptPrintFrame frame, final AppContext context) {
		super (context);
		this.frame = frame;
	}


	public @Override
	void close3 () throws SQLException {
		// Deletes the printed receipts from the list and commits, through the frame.
		this.frame.checkForeignKeys ();
	}
}
