/*
 * Computes a row's Haber cell in the same-name accounts table as the sum of HABER0 through
 * HABER13.
 */
package app.ui;

import java.math.BigDecimal;

import lib.util.Converter;

class CreditTotalCalculator implements Converter {
	final SameNameAccountsDialog owner;

	CreditTotalCalculator(SameNameAccountsDialog owner) {
		this.owner = owner;
	}

	@Override
	public Object convert(Object input) {
		Row source = (Row) input;
		BigDecimal total = BigDecimal.valueOf(0);
		for (int i = 0; i < 14; i++) {
			total = total.add(source.getDecimal("HABER" + i));
		}
		return total;
	}
}
