/*
 * Makes the controller context's fifthAction run this binding's listener while focus stays where
 * it is registered: gaining focus installs the listener, and losing focus clears that same
 * listener.
 */
package app.ui;

import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class FocusActionBinding implements FocusListener {
    final CodeNameHeader target;
    final ActionListener listener;
    final CodeFieldBinder host;

    FocusActionBinding(
        CodeFieldBinder parent,
        CodeNameHeader component,
        ActionListener listener
    ) {
        this.host = parent;
        this.target = component;
        this.listener = listener;
    }

    public void focusGained(FocusEvent e) {
        host.controller.getContext().fifthAction.setActionListener(listener);
    }

    public void focusLost(FocusEvent e) {
        host.controller.getContext().fifthAction.clearActionListener(listener);
    }
}
