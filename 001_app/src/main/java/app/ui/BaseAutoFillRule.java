/*
 * Validator on a breakdown row's account field: once an account is entered and the amount is
 * empty, it fills the amount with the panel's remainder; it never rejects input.
 */
package app.ui;

class BaseAutoFillRule extends FieldVerifier {
    final CodeTextField accountField;
    final DecimalField amountField;
    final BreakdownRowHandler owner;

    BaseAutoFillRule(BreakdownRowHandler owner, CodeTextField acc, DecimalField imp) {
        this.owner = owner;
        accountField = acc;
        amountField = imp;
    }

    @Override
    public boolean verifyInput() {
        if (accountField.get() != null && amountField.get() == null) {
            amountField.set(owner.owner.remainder.get());
        }
        return true;
    }
}
