package app.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Accept chooses the focused option; if focus is elsewhere, nothing happens.
 */
class AcceptListener2 implements ActionListener {

    final OptionDialog dialog;

    AcceptListener2(OptionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Component owner = dialog.getFocusOwner();
        if (owner instanceof OptionButton) {
            ((OptionButton) owner).choose();
        }
    }
}
