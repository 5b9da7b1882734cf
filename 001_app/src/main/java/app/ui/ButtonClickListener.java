/*
 * Turns a click on a ButtonBar button into a call to that bar's onButtonPressed with the button's
 * zero-based index.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ButtonClickListener implements ActionListener {
    final ButtonBar buttonBar;

    ButtonClickListener(ButtonBar buttonBar) {
        this.buttonBar = buttonBar;
    }

    public void actionPerformed(ActionEvent event) {
        buttonBar.onButtonPressed(((IndexedButton)event.getSource()).index);
    }
}
