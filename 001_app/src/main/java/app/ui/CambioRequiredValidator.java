/*
 * Background check registered by CambiosPanel through showResult: it throws MissingFieldException
 * naming Cambio when the record's CAMBIO column is null.
 */
package app.ui;

class CambioRequiredValidator extends BackgroundTask {
	final CambiosPanel cambiosPanel;
	final MonedasFrame owner;

	CambioRequiredValidator(CambiosPanel panel, MessageHandler errorHandler, MonedasFrame frame) {
		super(errorHandler);
		cambiosPanel = panel;
		owner = frame;
	}

	@Override
	public void perform() throws MissingFieldException {
		if (cambiosPanel.getRecord().isNullByName("CAMBIO"))
			throw new MissingFieldException("Cambio");
	}
}
