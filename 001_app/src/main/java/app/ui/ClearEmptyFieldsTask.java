/*
 * Empties the shared receipt code and due-date holders when any of the frame's document, client,
 * year, series or number fields is null, so no receipt code stays set for an incomplete receipt
 * key; otherwise it leaves them as they are.
 */
package app.ui;

import lib.util.SimpleHolder;

class ClearEmptyFieldsTask extends BackgroundTask {
	final ReceiptPrintFrame frame;
	final SimpleHolder codeField;
	final SimpleHolder expiryDateField;


	ClearEmptyFieldsTask (final ReceiptPrintFrame frame, final MessageHandler context,
			final SimpleHolder codeField, final SimpleHolder expiryDateField) {

		super (context);
		this.frame = frame;
		this.codeField = codeField;
		this.expiryDateField = expiryDateField;
	}


	@Override
	public void perform() {
		if (this.frame.documentField.get () == null || this.frame.clientField.get () == null ||
				this.frame.yearField.get () == null || this.frame.seriesField.get () == null ||
				this.frame.numberField.get () == null) {
			this.codeField.set (null);
			this.expiryDateField.set (null);
		}
	}
}
