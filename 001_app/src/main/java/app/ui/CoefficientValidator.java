/*
 * Requires a positive coefficient whenever the owner's type value is set and is not 5.
 */
package app.ui;

import java.math.BigDecimal;
import java.sql.SQLException;

class CoefficientValidator extends BackgroundTask {
    final AmortFichaPanel form;

    CoefficientValidator(AmortFichaPanel form, MessageHandler context) {
        super(context);
        this.form = form;
    }

    @Override
    public void perform() throws SQLException {
        Integer period = (Integer) form.owner.typeNameField.get();
        BigDecimal coefficient = form.coefficient.getDecimal();
        // Example: type 2 with coefficient 0 or null is refused; type 5, or no type, passes
        // whatever the coefficient.
        if (period != null && period.intValue() != 5 && (coefficient == null || coefficient.signum() <= 0)) {
            throw new SQLException("Es necesario introducir un coeficiente positivo.");
        }
    }
}
