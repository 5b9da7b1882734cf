/*
 * Record-level check that an entry line has an amount. A missing amount is refused. A zero amount
 * is first replaced by the suggestion that balances the entry, and is refused only if it is still
 * zero.
 */
package app.ui;

import java.math.BigDecimal;
import java.sql.SQLException;

class AmountRequiredValidator extends BackgroundTask {
    final EntryLinesPanel panel;

    AmountRequiredValidator(EntryLinesPanel panel, MessageHandler context) {
        super(context);
        this.panel = panel;
    }

    @Override
    public void perform() throws SQLException {
        if (panel.amountField.get() == null) {
            throw new SQLException("Es necesario introducir el debe o haber.");
        }
        // updateAmountSuggestion sets the amount from the header debit and credit totals, leaving
        // out this line's saved value.
        if (((BigDecimal) panel.amountField.get()).signum() == 0) {
            panel.updateAmountSuggestion();
        }
        if (((BigDecimal) panel.amountField.get()).signum() == 0) {
            throw new SQLException("El valor del apunte debe ser mayor que cero.");
        }
    }
}
