/*
 * Reruns the card panel's recalcFromPercent on the modify dialog's life, coefficient and end date
 * fields, so the three stay consistent.
 */
package app.ui;

class RecalcAmountsAction extends BackgroundTask {

    final AmortRecordModifyDialog task;

    RecalcAmountsAction(AmortRecordModifyDialog dialog, MessageHandler handler) {
        super(handler);
        this.task = dialog;
    }

    @Override
    public void perform() {
        this.task.owner.table.recalcFromPercent(this.task.lifeField, this.task.coefField, this.task.endDateField);
    }
}
