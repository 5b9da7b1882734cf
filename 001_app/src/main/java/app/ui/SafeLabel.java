package app.ui;

import java.awt.EventQueue;

import javax.swing.JLabel;

/**
 * JLabel que enruta setText() a EventQueue en el caso de que no
 * se haya invocado desde el Event Dispatch Thread.
 */
public class SafeLabel extends JLabel {
    public SafeLabel() {
        super();
    }

    public SafeLabel(String text) {
        super(text);
    }

    public void setText(final String text) {
        // Off the event thread the text is applied later, so getText() right after may still
        // return the old value.
        if (EventQueue.isDispatchThread())
            super.setText(text);
        else
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    setTextDirect(text);
                }
            });
    }

    final void setTextDirect(String text) {
        super.setText(text);
    }
}
