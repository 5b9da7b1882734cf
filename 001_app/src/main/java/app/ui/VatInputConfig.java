/*
 * Keeps the accounting parameters for the input VAT panel, which builds its account fields from
 * them.
 */
package app.ui;

public class VatInputConfig extends FormWindow {
	AccountingParams model;

	public VatInputConfig(Application application, AccountingParams dataModel) {
		super(application);
		model = dataModel;
		new SoportadoVatPanel(this);
	}
}
