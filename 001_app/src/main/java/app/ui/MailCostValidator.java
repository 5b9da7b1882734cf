/*
 * Rejects a negative mail cost in the expenses dialog by throwing an SQLException from perform;
 * zero and positive amounts pass, as in the commissions check.
 */
package app.ui;

import java.sql.SQLException;

class MailCostValidator extends BackgroundTask {

	final RemittancesWindow owner;
	final RemittanceExpensesDialog dialog;

	MailCostValidator(RemittanceExpensesDialog expensesDialog,
		MessageHandler messageHandler, RemittancesWindow remittancesWindow)
	{
		super(messageHandler);

		dialog = expensesDialog;
		owner = remittancesWindow;
	}

	@Override
	public void perform() throws SQLException
	{
		if (dialog.mailField.getDecimal().signum() < 0) {
			throw new SQLException("Los gastos de correo deben ser mayores o iguales que 0.");
		}
	}

}
