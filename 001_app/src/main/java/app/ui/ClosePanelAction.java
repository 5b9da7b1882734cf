package app.ui;

import java.sql.SQLException;

class ClosePanelAction extends BackgroundTask {

    final AmortRecordModifyDialog task;

    ClosePanelAction(AmortRecordModifyDialog dialog, MessageHandler handler) {
        super(handler);
        this.task = dialog;
    }

    /**
     * An SQLException from the dialog's rollbackPending (its lookups and checks) propagates out.
     */
    @Override
    public void perform() throws SQLException {
        this.task.rollbackPending();
    }
}
