/*
 * Computes a row's Saldo cell as the sum of DEBEi minus HABERi for i from 0 to 13, the same 14
 * pairs that AccountBalanceQuery totals over all matching rows.
 */
package app.ui;

import java.math.BigDecimal;

import lib.util.Converter;

class BalanceCalculator implements Converter {
	final SameNameAccountsDialog owner;

	BalanceCalculator(SameNameAccountsDialog owner) {
		this.owner = owner;
	}

	@Override
	public Object convert(Object input) {
		Row source = (Row) input;
		BigDecimal total = BigDecimal.valueOf(0);
		for (int i = 0; i < 14; i++) {
			total = total.add(source.getDecimal("DEBE" + i).subtract(source.getDecimal("HABER" + i)));
		}
		return total;
	}
}
