/*
 * Turns a lookup row into its balance: the sum over the 14 periods of DEBEi minus HABERi. DEBE0 of
 * 100 and HABER0 of 30, with all else zero, gives 70.
 */
package app.ui;

import java.math.BigDecimal;

import lib.util.Converter;

class BalanceSumCalculator implements Converter {
    final AccountsForm owner;

    BalanceSumCalculator(AccountsForm owner) {
        this.owner = owner;
    }

    @Override
    public Object convert(Object value) {
        Row row = (Row) value;

        BigDecimal total = AppConstants.CERO;
        for (int index = 0; index < 14; index++) {
            BigDecimal differenceValue = row.getDecimal("DEBE" + index)
                    .subtract(row.getDecimal("HABER" + index));
            total = total.add(differenceValue);
        }
        return total;
    }
}
