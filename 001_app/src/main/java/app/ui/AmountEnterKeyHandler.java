/*
 * Handles Enter on both the debit and credit fields of EntryLinesPanel. A zero amount is first
 * replaced by the balancing suggestion. An empty amount switches the side and focus to the other
 * field. Otherwise focus moves on.
 */
package app.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;

class AmountEnterKeyHandler extends KeyAdapter {
    final EntryLinesPanel panel;

    AmountEnterKeyHandler(EntryLinesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() != KeyEvent.VK_ENTER || e.isConsumed()) {
            return;
        }
        // updateAmountSuggestion may itself leave the amount null when the entry already balances,
        // which then falls into the side switch below.
        if (panel.amountField.get() != null && ((BigDecimal) panel.amountField.get()).signum() == 0) {
            panel.updateAmountSuggestion();
        }
        // Enter on an empty amount moves to the other side (debit/credit)
        if (panel.amountField.get() == null) {
            Boolean isDebit = (Boolean) panel.debitFlag.get();
            UiHelper.requestFocus(isDebit.booleanValue() ? panel.creditField : panel.debitField);
            // The flag is flipped after the focus request; LinkedAmountField keeps the amount,
            // here null, while DebitCreditField enables the other field.
            panel.debitFlag.set(Boolean.valueOf(!isDebit.booleanValue()));
            return;
        }
        // Focus moves from the credit field to the next component, whichever amount field received
        // Enter.
        panel.creditField.transferFocus();
    }
}
