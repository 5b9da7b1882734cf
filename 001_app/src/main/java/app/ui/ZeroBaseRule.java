/*
 * Validator on a breakdown row's amount. A null or zero amount is cleared when the row has no
 * account and otherwise replaced by the panel's remainder. Non-zero amounts are left alone, and
 * input is never rejected.
 */
package app.ui;

import java.math.BigDecimal;

class ZeroBaseRule extends FieldVerifier {
    final DecimalField amountField;
    final CodeTextField accountField;
    final BreakdownRowHandler owner;

    ZeroBaseRule(BreakdownRowHandler owner, DecimalField amountField, CodeTextField accountField) {
        this.owner = owner;
        this.amountField = amountField;
        this.accountField = accountField;
    }

    @Override
    public boolean verifyInput() {
        BigDecimal importe = amountField.getDecimal();
        // signum treats 0.00 and 0 alike. For example, with a remainder of 20, an amount of 0 on a
        // row with an account becomes 20.
        if (importe == null || importe.signum() == 0) {
            if (accountField.get() == null) {
                amountField.set((Object) null);
            } else {
                amountField.setDecimal(owner.owner.remainder.getDecimal());
            }
        }
        return true;
    }
}
