/*
 * Decimal amount field whose set stores AppConstants.CERO when given null; any other value passes
 * through to DecimalField.set.
 */
package app.ui;

class ZeroDefaultAmountField extends DecimalField {
    final AccountDetailForm owner;

    ZeroDefaultAmountField(AccountDetailForm owner, int paramInt1, int paramInt2) {
        super(paramInt1, paramInt2);
        this.owner = owner;
    }

    @Override
    public void set(Object paramObject) {
        super.set((paramObject == null) ? AppConstants.CERO : paramObject);
    }
}
