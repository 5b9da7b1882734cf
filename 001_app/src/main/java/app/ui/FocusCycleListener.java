/*
 * Stops an OptionDialog's focusable content pane from keeping focus. If focus came from the
 * component that follows the pane in the traversal policy, the pane passes focus backward;
 * otherwise it passes it forward.
 */
package app.ui;

import java.awt.Component;
import java.awt.FocusTraversalPolicy;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FocusCycleListener extends FocusAdapter {

    final OptionDialog dialog;

    FocusCycleListener(OptionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void focusGained(FocusEvent e) {
        FocusTraversalPolicy policy = dialog.getFocusTraversalPolicy();
        Component target = e.getComponent();
        Component opposite = e.getOppositeComponent();
        if (target != opposite
            && policy.getComponentAfter(dialog, target) == opposite)
        {
            target.transferFocusBackward();
        } else {
            target.transferFocus();
        }
    }
}
