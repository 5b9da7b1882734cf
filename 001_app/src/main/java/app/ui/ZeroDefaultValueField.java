/*
 * Value holder whose set stores AppConstants.CERO instead of null; other values are stored
 * unchanged.
 */
package app.ui;

import lib.util.SimpleHolder;

class ZeroDefaultValueField extends SimpleHolder {
    final AccountDetailForm owner;

    ZeroDefaultValueField(AccountDetailForm owner) {
        this.owner = owner;
    }

    @Override
    public void set(Object paramObject) {
        super.set((paramObject == null) ? AppConstants.CERO : paramObject);
    }
}
