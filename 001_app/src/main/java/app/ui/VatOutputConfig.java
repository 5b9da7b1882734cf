/*
 * Keeps the accounting parameters for the output VAT panel, which builds its account fields from
 * them.
 */
package app.ui;

public class VatOutputConfig extends FormWindow {
	AccountingParams model;

	public VatOutputConfig(Application application, AccountingParams dataModel) {
		super(application);
		model = dataModel;
		new RepercutidoVatPanel(this);
	}
}
