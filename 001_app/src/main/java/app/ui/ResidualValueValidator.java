/*
 * Refuses a residual value equal to or above the initial cost. If either value is empty, the check
 * passes. Example: cost 1000 with residual 1000 is refused, while 999 passes.
 */
package app.ui;

import java.math.BigDecimal;
import java.sql.SQLException;

class ResidualValueValidator extends BackgroundTask {
    final AmortFichaPanel form;

    ResidualValueValidator(AmortFichaPanel form, MessageHandler context) {
        super(context);
        this.form = form;
    }

    @Override
    public void perform() throws SQLException {
        BigDecimal cost = form.initialCost.getDecimal();
        BigDecimal residual = form.residualValue.getDecimal();
        if (cost != null && residual != null && residual.compareTo(cost) >= 0) {
            throw new SQLException("El valor residual debe ser menor que el coste inicial.");
        }
    }
}
