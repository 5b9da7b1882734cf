/*
 * Checks the amortization accumulated before the fiscal year, for an asset with no end date that
 * started before the company's first date (company.getDate(0)) and whose type value is below 3. If
 * the planned end is also before that date, accumulated is set to the full base. Otherwise
 * accumulated must stay below the base.
 */
package app.ui;

import java.sql.SQLException;

import lib.util.XDate;

class AccumulatedAmortValidator extends BackgroundTask {
    final AmortFichaPanel form;

    AccumulatedAmortValidator(AmortFichaPanel form, MessageHandler context) {
        super(context);
        this.form = form;
    }

    @Override
    public void perform() throws SQLException {
        // An asset that already has an end date is not checked.
        if (form.endDate.get() != null) {
            return;
        }
        XDate fiscalStart = form.owner.company.getDate(0);
        XDate startDate = form.startDate.getDate();
        XDate plannedEnd = form.plannedEndDate.getDate();
        int periodCount = form.owner.typeNameField.getValue();
        // Example: a start on or after the fiscal start, or a type value of 3 or more, leaves
        // nothing to check and returns.
        if (startDate.compareTo(fiscalStart) >= 0 || periodCount >= 3) {
            return;
        }
        // Example: base 900 and planned end before the fiscal start gives accumulated 900; with a
        // later planned end, an accumulated value of 900 is refused.
        if (plannedEnd.compareTo(fiscalStart) < 0) {
            form.accumulated.setDecimal(form.base.getDecimal());
        } else if (form.accumulated.getDecimal().compareTo(form.base.getDecimal()) >= 0) {
            throw new SQLException("La amortizaci\u00f3n acumulada anterior debe ser inferior a la base.");
        }
    }
}
