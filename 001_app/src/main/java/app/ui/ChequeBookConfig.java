/*
 * Stores the account movement level, then builds the cheques panel, which reads it to size its
 * account fields.
 */
package app.ui;

public class ChequeBookConfig extends FormWindow {
	int movementLevel;

	public ChequeBookConfig(Application application, AccountingParams dataModel) {
		super(application);
		movementLevel = dataModel.getMovementLevel();
		new ChequesPanel(this);
	}
}
