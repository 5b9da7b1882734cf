package app.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

/**
 * Enter moves the focus to the next enabled component of the group bound by
 * FormWindow.bindKeyListeners; Enter on the last one clicks the toolbar's save button.
 */
class EnterKeyHandler extends KeyAdapter {

    final FormWindow form;
    final JComponent[] components;
    final JComponent component;

    EnterKeyHandler(FormWindow formwindow, JComponent[] acomponent, JComponent component) {
        form = formwindow;
        components = acomponent;
        this.component = component;
    }

    @Override
    public void keyPressed(KeyEvent keyevent) {
        if (keyevent.getKeyCode() != KeyEvent.VK_ENTER || keyevent.getModifiersEx() != 0) {
            return;
        }
        int index = 0;
        while (index < components.length && components[index] != component) {
            index++;
        }
        for (int i = index + 1; i < components.length; i++) {
            if (components[i].isEnabled() && components[i].isShowing()) {
                keyevent.consume();
                UiHelper.requestFocus(components[i]);
                return;
            }
        }
        keyevent.consume();
        form.scheduleToolbarClick();
    }
}
