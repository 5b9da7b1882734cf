/*
 * Forwards a click on an OptionButton to its choose method, which records the button's value and
 * closes the dialog.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OptionActionListener implements ActionListener {

    final OptionDialog dialog;
    final OptionButton button;

    OptionActionListener(OptionButton button, OptionDialog dialog) {
        this.button = button;
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        button.choose();
    }
}
