/*
 * Computes a row's Debe cell in the same-name accounts table as the sum of DEBE0 through DEBE13.
 */
package app.ui;

import java.math.BigDecimal;

import lib.util.Converter;

class DebitTotalCalculator implements Converter {
	final SameNameAccountsDialog owner;

	DebitTotalCalculator(SameNameAccountsDialog owner) {
		this.owner = owner;
	}

	@Override
	public Object convert(Object input) {
		Row source = (Row) input;
		BigDecimal total = BigDecimal.valueOf(0);
		for (int i = 0; i < 14; i++) {
			total = total.add(source.getDecimal("DEBE" + i));
		}
		return total;
	}
}
