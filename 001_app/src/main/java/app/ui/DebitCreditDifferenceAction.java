/*
 * Field verifier on the previous year's opening debit and credit fields. It writes debit minus
 * credit to openDifferenceField, or null when either is null, and always accepts the input.
 */
package app.ui;

import java.math.BigDecimal;

class DebitCreditDifferenceAction extends FieldVerifier {
    final AccountDetailForm owner;

    DebitCreditDifferenceAction(AccountDetailForm owner) {
        this.owner = owner;
    }

    @Override
    public boolean verifyInput() {
        BigDecimal debit = owner.openDebitField.getDecimal();
        BigDecimal credit = owner.openCreditField.getDecimal();
        if (debit != null && credit != null) {
            owner.openDifferenceField.setDecimal(debit.subtract(credit));
        } else {
            owner.openDifferenceField.setDecimal((BigDecimal) null);
        }
        return true;
    }
}
