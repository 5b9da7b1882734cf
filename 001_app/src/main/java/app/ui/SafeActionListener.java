package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Export listener of a FormWindow: prints the window's records, reporting any failure to the
 * window instead of letting it reach the event thread.
 */
class SafeActionListener implements ActionListener {

    final FormWindow form;

    SafeActionListener(FormWindow formwindow) {
        form = formwindow;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            form.printRecords();
        } catch (Throwable throwable) {
            form.printError(throwable);
        }
    }
}
