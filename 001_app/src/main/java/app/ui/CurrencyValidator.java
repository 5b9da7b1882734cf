package app.ui;

import java.sql.SQLException;

class CurrencyValidator extends ActionBase2 {
	final RemittancePanel owner;

	CurrencyValidator(RemittancePanel owner, AppContext ctx) {
		super(ctx);
		this.owner = owner;
	}

	/**
	 * Rejects a customer whose MONEDA is not 1. A null currency, such as an unknown customer,
	 * passes.
	 */
	@Override
	public void close3() throws SQLException {
		Object o = owner.currencyField.get();
		if ((o == null) || ((Integer)o).intValue() == 1) return;
		throw new SQLException("No se puede realizar remesas con clientes cuya moneda no sea 1 (moneda contable).");
	}
}
