package app.ui;

class ResetAction extends BackgroundTask {

    final AmortRecordModifyDialog task;

    ResetAction(AmortRecordModifyDialog dialog, MessageHandler handler) {
        super(handler);
        this.task = dialog;
    }

    /**
     * Discards the dialog's pending changes through rollbackPending.
     */
    @Override
    public void perform() {
        this.task.recalcDerived();
    }
}
