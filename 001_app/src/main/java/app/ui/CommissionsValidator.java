/*
 * Rejects a negative commissions amount in the expenses dialog by throwing an SQLException from
 * perform; zero and positive amounts pass without effect.
 */
package app.ui;

import java.sql.SQLException;

class CommissionsValidator extends BackgroundTask {

	final RemittancesWindow owner;
	final RemittanceExpensesDialog dialog;

	CommissionsValidator(RemittanceExpensesDialog expensesDialog,
		MessageHandler messageHandler, RemittancesWindow remittancesWindow)
	{
		super(messageHandler);

		dialog = expensesDialog;
		owner = remittancesWindow;
	}

	@Override
	public void perform() throws SQLException
	{
		if (dialog.commissionsField.getDecimal().signum() < 0) {
			throw new SQLException("Los gastos de comisiones deben ser mayores o iguales que 0.");
		}
	}

}
