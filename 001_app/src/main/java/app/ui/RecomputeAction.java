/*
 * Runs form.validatePercent on the owner's type value and the percentage field as a background
 * task.
 */
package app.ui;

import java.sql.SQLException;

class RecomputeAction extends BackgroundTask {
    final AmortFichaPanel form;

    RecomputeAction(AmortFichaPanel form, MessageHandler context) {
        super(context);
        this.form = form;
    }

    @Override
    public void perform() throws SQLException {
        form.validatePercent(form.owner.typeNameField, form.percentage);
    }
}
