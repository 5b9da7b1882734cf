/*
 * Rejects a positive interest reversal in the expenses dialog by throwing an SQLException from
 * perform, so the reversal must be entered as zero or a negative amount.
 */
package app.ui;

import java.sql.SQLException;

class InterestValidator extends BackgroundTask {

	final RemittancesWindow owner;
	final RemittanceExpensesDialog dialog;

	InterestValidator(RemittanceExpensesDialog expensesDialog,
		MessageHandler messageHandler, RemittancesWindow remittancesWindow)
	{
		super(messageHandler);

		dialog = expensesDialog;
		owner = remittancesWindow;
	}

	@Override
	public void perform() throws SQLException
	{
		if (dialog.interestField.getDecimal().signum() > 0) {
			throw new SQLException("La retrocesión de intereses debe ser menor o igual que 0.");
		}
	}

}
