/*
 * Checks the initial cost. An empty cost passes. Otherwise the cost must be above zero and at
 * least the accumulated amortization.
 */
package app.ui;

import java.math.BigDecimal;
import java.sql.SQLException;

class InitialCostValidator extends BackgroundTask {
    final AmortFichaPanel form;

    InitialCostValidator(AmortFichaPanel form, MessageHandler context) {
        super(context);
        this.form = form;
    }

    @Override
    public void perform() throws SQLException {
        BigDecimal cost = form.initialCost.getDecimal();
        if (cost == null) {
            return;
        }
        if (cost.signum() <= 0) {
            throw new SQLException("El coste inicial debe ser mayor que cero.");
        }
        // Example: cost 1000 with accumulated 1200 is refused, while equal values pass.
        if (cost.compareTo(form.accumulated.getDecimal()) < 0) {
            throw new SQLException("El coste inicial debe ser mayor o igual que la amortizaci\u00f3n acumulada.");
        }
    }
}
