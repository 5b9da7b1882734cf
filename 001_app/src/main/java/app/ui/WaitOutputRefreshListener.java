/*
 * Keeps no state beyond the dialog, so each event triggers the same refresh whatever its source.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards each timer tick to WaitDialog.refreshOutput.
 */
class WaitOutputRefreshListener implements ActionListener {

    final WaitDialog dialog;

    WaitOutputRefreshListener(WaitDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.refreshOutput();
    }
}
