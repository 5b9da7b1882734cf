/*
 * Background task that commits the window's connection; the first window supplies the connection
 * and the second goes to BackgroundTask.
 */
package app.ui;

import java.sql.SQLException;

class FormWindowCommitTask extends BackgroundTask {

    final FormWindow form;

    FormWindowCommitTask(FormWindow formwindow, FormWindow formwindow1) {
        super(formwindow1);
        form = formwindow;
    }

    @Override
    public void perform()
            throws SQLException {
        System.out.println("Confirmando...");
        form.getConnection().commit();
    }
}
