/*
 * Rejects a negative copy count with an SQLException carrying the message; zero, meaning the
 * original only, passes.
 */
package app.ui;

import java.sql.SQLException;

class CopiesValidator extends BackgroundTask {
	final ReceiptPrintFrame frame;

	
	CopiesValidator (final ReceiptPrintFrame frame, final MessageHandler context) {
		super (context);
		this.frame = frame;
	}


	@Override
	public void perform() throws SQLException {
		if (((Integer) this.frame.copiesField.get ()).intValue () < 0)
			throw (new SQLException ("El número de copias debe ser mayor o igual que 0."));
	}
}
