/*
 * Action listener for an option dialog that chooses whichever OptionButton currently holds the
 * dialog's focus.
 */
package app.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Accept chooses the focused option; if focus is elsewhere, nothing happens.
 */
class FocusedOptionAcceptListener implements ActionListener {

    final OptionDialog dialog;

    FocusedOptionAcceptListener(OptionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // getFocusOwner returns null when the dialog is not focused, and instanceof is false for
        // null, so nothing is chosen.
        Component owner = dialog.getFocusOwner();
        if (owner instanceof OptionButton) {
            ((OptionButton) owner).choose();
        }
    }
}
