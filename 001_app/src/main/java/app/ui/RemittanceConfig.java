/*
 * Reads the movement level once into a final field, then creates the remittance panel, which sizes
 * its account fields from it.
 */
package app.ui;

public class RemittanceConfig extends FormWindow {
	final int movementLevel;

	public RemittanceConfig(Application application, AccountingParams dataModel) {
		super(application);
		movementLevel = dataModel.getMovementLevel();
		new RemesasPanel(this);
	}
}
