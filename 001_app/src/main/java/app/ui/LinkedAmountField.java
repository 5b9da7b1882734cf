/*
 * Holder for ESDEBE that keeps the entered amount when the side changes. It reads the amount,
 * changes the flag, then sets the amount again so DebitCreditField moves it to the newly chosen
 * field.
 */
package app.ui;

import lib.util.SimpleHolder;
import lib.util.ValueEquality;

class LinkedAmountField extends SimpleHolder {
    final EntryLinesPanel panel;

    LinkedAmountField(EntryLinesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void set(Object value) {
        // Switching between debit and credit keeps the amount already entered
        if (!ValueEquality.equalValues(value, get())) {
            Object saved = panel.amountField.get();
            super.set(value);
            panel.amountField.set(saved);
        }
    }
}
