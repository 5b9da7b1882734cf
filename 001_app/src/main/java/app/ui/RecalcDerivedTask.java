/*
 * Wraps the modify dialog's recalculation as a background task; the message handler is only passed
 * to the superclass.
 */
package app.ui;

class RecalcDerivedTask extends BackgroundTask {

    final AmortRecordModifyDialog task;

    RecalcDerivedTask(AmortRecordModifyDialog dialog, MessageHandler handler) {
        super(handler);
        this.task = dialog;
    }

    /**
     * Recomputes the derived fields through recalcDerived.
     */
    @Override
    public void perform() {
        this.task.recalcDerived();
    }
}
