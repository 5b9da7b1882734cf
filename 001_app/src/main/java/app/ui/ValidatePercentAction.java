/*
 * Applies the card panel's validatePercent to the modify dialog's method and percent fields, so
 * method 2 requires a positive percent.
 */
package app.ui;

import java.sql.SQLException;

class ValidatePercentAction extends BackgroundTask {

    final AmortRecordModifyDialog task;

    ValidatePercentAction(AmortRecordModifyDialog dialog, MessageHandler handler) {
        super(handler);
        this.task = dialog;
    }

    @Override
    public void perform() throws SQLException {
        this.task.owner.table.validatePercent(this.task.methodField, this.task.percentField);
    }
}
