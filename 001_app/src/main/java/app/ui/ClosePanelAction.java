package app.ui;

import java.sql.SQLException;

class ClosePanelAction extends BackgroundTask {

    final AmortRecordModifyDialog task;

    ClosePanelAction(AmortRecordModifyDialog dialog, MessageHandler handler) {
        super(handler);
        this.task = dialog;
    }

    /**
     * An SQLException from applyModification propagates out of close3.
     */
    @Override
    public void perform() throws SQLException {
        this.task.applyModification();
    }
}
