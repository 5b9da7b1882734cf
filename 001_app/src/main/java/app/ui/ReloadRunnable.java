/*
 * Event-queue job queued by updateToolbar that updates the current table's state and reports any
 * SQLException through the window.
 */
package app.ui;

import java.sql.SQLException;

class ReloadRunnable implements Runnable {

    final FormWindow form;

    ReloadRunnable(FormWindow formwindow) {
        form = formwindow;
    }

    @Override
    public void run() {
        try {
            if (false) {
                throw new SQLException();
            }
            (form).currentTable.updateState();
        } catch (SQLException sqlexception) {
            form.printError(sqlexception);
        }
    }
}
