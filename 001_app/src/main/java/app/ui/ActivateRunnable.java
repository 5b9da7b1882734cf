/*
 * Activates a table on the event thread after setCurrentTable switches to it; an editable table
 * commits after activating, and any failure is reported through the window.
 */
package app.ui;

class ActivateRunnable implements Runnable {

    final DataForm table;
    final FormWindow form;

    ActivateRunnable(FormWindow formwindow, DataForm form1) {
        form = formwindow;
        table = form1;
    }

    @Override
    public void run() {
        try {
            if (table.isEditable()) {
                table.activate();
                form.commitTransaction();
            }
        } catch (Throwable throwable) {
            form.cancelWithError(throwable);
        } finally {
            // This rollback runs in every case, even after a successful commit.
            form.rollbackTransaction();
        }
    }
}
