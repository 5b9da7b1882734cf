/*
 * Ties selection to focus in an OptionDialog: an enabled OptionButton becomes selected when it
 * gains focus, and a disabled one passes focus on.
 */
package app.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class OptionFocusListener extends FocusAdapter {

    final OptionDialog dialog;
    final OptionButton button;

    OptionFocusListener(OptionButton button, OptionDialog dialog) {
        this.button = button;
        this.dialog = dialog;
    }

    @Override
    public void focusGained(FocusEvent e) {
        if (button.isEnabled()) {
            button.setSelected(true);
        } else {
            button.transferFocus();
        }
    }
}
