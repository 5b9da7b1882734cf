/*
 * Maps the single VALOR column onto the separate debit and credit fields, routed by the panel's
 * debitFlag. The side chosen by the flag gets the value and is enabled, while the other side is
 * cleared and disabled. With no side, both are cleared and disabled.
 */
package app.ui;

import lib.util.SimpleHolder;

class DebitCreditField extends SimpleHolder {
    final EntryLinesPanel panel;

    DebitCreditField(EntryLinesPanel panel) {
        this.panel = panel;
    }

    /**
     * The flag is read at call time, so callers must set debitFlag before the amount, as
     * updateAmountSuggestion does.
     */
    @Override
    public void set(Object value) {
        Boolean isDebit = (Boolean) panel.debitFlag.get();
        if (isDebit == null) {
            panel.debitField.set(null);
            panel.debitField.setEnabled(false);
            panel.creditField.set(null);
            panel.creditField.setEnabled(false);
        } else if (isDebit.booleanValue()) {
            panel.debitField.set(value);
            panel.debitField.setEnabled(true);
            panel.creditField.set(null);
            panel.creditField.setEnabled(false);
        } else {
            panel.creditField.set(value);
            panel.creditField.setEnabled(true);
            panel.debitField.set(null);
            panel.debitField.setEnabled(false);
        }
    }

    @Override
    public Object get() {
        // With no side set, VALOR reads as null even if a field still shows text.
        Boolean isDebit = (Boolean) panel.debitFlag.get();
        if (isDebit == null) {
            return null;
        }
        return isDebit.booleanValue() ? panel.debitField.get() : panel.creditField.get();
    }
}
