/*
 * Holds the current account balance and rewrites the panel's balance label on every set. A null
 * balance shows a single space, and any other value is shown formatted after the "Saldo Actual:"
 * text.
 */
package app.ui;

import java.math.BigDecimal;

import lib.util.SimpleHolder;
import lib.util.TextUtil;

class BalanceField extends SimpleHolder {
    final EntryLinesPanel panel;

    BalanceField(EntryLinesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void set(Object value) {
        super.set(value);
        // The value must be a BigDecimal or null, or the cast fails.
        BigDecimal balance = (BigDecimal) value;
        if (balance == null) {
            panel.balanceLabel.setText(" ");
        } else {
            panel.balanceLabel.setText("Saldo Actual:   " + TextUtil.toDisplayString(balance));
        }
    }
}
