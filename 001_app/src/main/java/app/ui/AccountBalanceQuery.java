/*
 * Totals the balance of the CUENTAS rows whose NIVEL equals the company's movement level and whose
 * NOMBRE equals the dialog's name field. It runs as a background task and writes the sum into the
 * owning dialog's balance field.
 */
package app.ui;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class AccountBalanceQuery extends BackgroundTask {
	final SameNameAccountsDialog owner;

	AccountBalanceQuery(SameNameAccountsDialog owner, BaseFrame app) {
		super(app);
		this.owner = owner;
	}

	@Override
	public void perform() throws SQLException {
		System.out.println("Calculando saldo...");
		StringBuilder formula = new StringBuilder();
		formula.append("SELECT DEBE0-HABER0");
		// Starts at 1 because pair 0 is already in the SELECT head, so the expression covers
		// DEBE0-HABER0 through DEBE13-HABER13. These are the same 14 pairs that the table's Saldo
		// column adds per row.
		for (int i = 1; i < 14; i++) {
			formula.append("+DEBE" + i + "-HABER" + i);
		}
		formula.append(" FROM CUENTAS ORDER BY NIVEL,NOMBRE,CODIGO");
		formula.append(" INDEX NIVEL=?,NOMBRE=?");
		PreparedStatement statement = owner.connection.prepareStatement(formula.toString());
		try {
			statement.setObject(1, Integer.valueOf(owner.company.getMovementLevel()));
			statement.setObject(2, owner.nameField.getText());
			// With no matching rows the total stays CERO.
			BigDecimal total = AppConstants.CERO;
			ResultSet rsSum = statement.executeQuery();
			try {
				while (rsSum.next()) {
					total = total.add(rsSum.getBigDecimal(1));
				}
			} finally {
				rsSum.close();
			}
			owner.balanceField.setDecimal(total);
		} finally {
			statement.close();
		}
	}
}
