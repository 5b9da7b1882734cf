/*
 * Runs form.recalcFromPercent on the useful life, coefficient and planned end date fields.
 */
package app.ui;

class UpdateScheduleAction extends BackgroundTask {
    final AmortFichaPanel form;

    UpdateScheduleAction(AmortFichaPanel form, MessageHandler context) {
        super(context);
        this.form = form;
    }

    @Override
    public void perform() {
        form.recalcFromPercent(form.usefulLife, form.coefficient, form.plannedEndDate);
    }
}
