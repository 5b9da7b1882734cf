/*
 * Check attached to the customer field. It passes when the customer's currency holder is empty or
 * holds 1, and otherwise throws an SQLException with the message below.
 */
package app.ui;

import java.sql.SQLException;

class CurrencyValidator extends BackgroundTask {
	final RemittancePanel owner;

	CurrencyValidator(RemittancePanel owner, MessageHandler ctx) {
		super(ctx);
		this.owner = owner;
	}

	@Override
	public void perform() throws SQLException {
		Object o = owner.currencyField.get();
		if ((o == null) || ((Integer)o).intValue() == 1) return;
		throw new SQLException("No se puede realizar remesas con clientes cuya moneda no sea 1 (moneda contable).");
	}
}
