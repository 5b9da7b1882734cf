/*
 * Runs form.applyMethodChange as a background task.
 */
package app.ui;

import java.sql.SQLException;

class RefreshAction extends BackgroundTask {
    final AmortFichaPanel form;

    RefreshAction(AmortFichaPanel form, MessageHandler context) {
        super(context);
        this.form = form;
    }

    @Override
    public void perform() throws SQLException {
        form.applyMethodChange();
    }
}
