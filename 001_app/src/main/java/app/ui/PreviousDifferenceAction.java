/*
 * Field verifier on the opening fields from two years back. It writes open2 debit minus credit to
 * open2DifferenceField, or null when either is null, and always returns true.
 */
package app.ui;

import java.math.BigDecimal;

class PreviousDifferenceAction extends FieldVerifier {
    final AccountDetailForm owner;

    PreviousDifferenceAction(AccountDetailForm owner) {
        this.owner = owner;
    }

    @Override
    public boolean verifyInput() {
        BigDecimal debit = owner.open2DebitField.getDecimal();
        BigDecimal credit = owner.open2CreditField.getDecimal();
        if (debit != null && credit != null) {
            owner.open2DifferenceField.setDecimal(debit.subtract(credit));
        } else {
            owner.open2DifferenceField.setDecimal((BigDecimal) null);
        }
        return true;
    }
}
