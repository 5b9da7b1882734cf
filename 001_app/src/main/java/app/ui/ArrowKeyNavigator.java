/*
 * Moves keyboard focus along a ButtonBar: the left and right arrows jump to the nearest enabled
 * button in that direction, skipping disabled ones, and all other keys are ignored.
 */
package app.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ArrowKeyNavigator extends KeyAdapter {
    final ButtonBar buttonBar;

    ArrowKeyNavigator(ButtonBar buttonBar) {
        this.buttonBar = buttonBar;
    }

    public void keyPressed(KeyEvent event) {
        // ButtonBar adds this listener to its IndexedButtons, so the cast yields the pressed
        // button's position in the bar.
        IndexedButton button = (IndexedButton)event.getComponent();
        switch (event.getKeyCode()) {
        case KeyEvent.VK_LEFT:
            // For example, from index 2 with button 1 disabled, the left arrow focuses button 0.
            // If no enabled button lies that way, focus stays put.
            for (int j = button.index - 1; j >= 0; j--) {
                if (buttonBar.buttons[j].isEnabled()) {
                    buttonBar.buttons[j].requestFocusInWindow();
                    break;
                }
            }
            
            break;
        case KeyEvent.VK_RIGHT:
            for (int j = button.index + 1; j < buttonBar.buttons.length; j++) {
                if (buttonBar.buttons[j].isEnabled()) {
                    buttonBar.buttons[j].requestFocusInWindow();
                    break;
                }
            }
            
            break;
        }
    }
}
