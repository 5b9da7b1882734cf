/*
 * Derives the asset's dependent values: the base as initial cost minus residual value, and the
 * useful life from the coefficient. It also sets the planned end date from the start date and
 * coefficient, using AMORTIZ_SELECT.calcularFechaFin.
 */
package app.ui;

import apl.cont.call.AMORTIZ_SELECT;

class ComputeValuesAction extends BackgroundTask {
    final AmortFichaPanel form;

    ComputeValuesAction(AmortFichaPanel form, MessageHandler context) {
        super(context);
        this.form = form;
    }

    @Override
    public void perform() {
        // Example: cost 1000 and residual 100 give base 900, the figure later compared with
        // accumulated amortization.
        form.base.setDecimal(form.initialCost.getDecimal().subtract(form.residualValue.getDecimal()));
        form.usefulLife.setDecimal(AmortizationList.computeUsefulLife(form.coefficient.getDecimal()));
        form.plannedEndDate.set(AMORTIZ_SELECT.calcularFechaFin(form.startDate.getDate(), form.coefficient.getDecimal()));
    }
}
