/*
 * Radio button of an OptionDialog that carries the value to return. Choosing it, by click or by
 * Enter with no modifiers, stores the value in the dialog's selection and closes the dialog. Any
 * error raised in key handling goes to the dialog's logError.
 */
package app.ui;

import java.awt.event.KeyEvent;

class OptionButton extends ToggleRadioButton {

    Object value;
    final OptionDialog dialog;

    OptionButton(OptionDialog dialog, String title, Object value) {
        super(title);
        this.dialog = dialog;
        this.value = value;
        // The null-valued button is the dialog's hidden no-selection member and must not take
        // focus.
        if (value == null) {
            setRequestFocusEnabled(false);
            setFocusable(false);
        }
        addFocusListener(new OptionFocusListener(this, dialog));
        addActionListener(new OptionActionListener(this, dialog));
    }

    final void choose() {
        dialog.selection = value;
        dialog.closeDialog();
    }

    @Override
    protected void processKeyEvent(KeyEvent e) {
        try {
            if (e.getKeyCode() == KeyEvent.VK_ENTER &&
                e.getModifiers() == 0)
            {
                choose();
            } else {
                super.processKeyEvent(e);
            }
        } catch (Throwable throwable) {
            dialog.logError(throwable);
        }
    }
}
