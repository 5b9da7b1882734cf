/*
 * Background task that rolls back the window's connection; it runs after every activation and on
 * cancel.
 */
package app.ui;

import java.sql.SQLException;

class FormWindowRollbackTask extends BackgroundTask {

    final FormWindow form;

    FormWindowRollbackTask(FormWindow formwindow, FormWindow formwindow1) {
        super(formwindow1);
        form = formwindow;
    }

    @Override
    public void perform()
            throws SQLException {
        form.getConnection().rollback();
    }
}
