/*
 * Modal dialog that ConsoleStream.execute opens when a task keeps running; it shows the task's
 * printed output in the console's text area. A ProgressTimer drives refreshOutput, which moves
 * bytes from the console buffer into the area and hides the dialog once the worker is idle. Trying
 * to close the window asks whether to cancel. If the user confirms, the console is marked
 * cancelled and its cancel task runs.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.io.UnsupportedEncodingException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

class WaitDialog extends BaseDialog {

    private ProgressTimer timer;
    final ConsoleStream console;

    WaitDialog(ConsoleStream console) {
        super((Frame) console.ownerRef.get(), "Espere, por favor...", true);
        this.console = console;
        buildLayout();
        // buildLayout must run first, because it creates the timer that showCentered starts.
        showCentered();
    }

    private void buildLayout() {
        JComponent pane = (JComponent) getContentPane();
        JLabel icon = new JLabel(UIManager.getIcon("OptionPane.informationIcon"));
        icon.setVerticalAlignment(SwingConstants.TOP);
        icon.setBorder(new EmptyBorder(10, 10, 10, 5));
        console.textArea.setTabSize(4);
        console.textArea.setLineWrap(true);
        console.textArea.setWrapStyleWord(true);
        console.textArea.setEnabled(false);
        console.textArea.setBackground(pane.getBackground());
        console.textArea.setDisabledTextColor(Color.black);
        console.textArea.setBorder(null);
        JScrollPane scrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(new MatteBorder(6, 6, 6, 6, pane.getBackground()));
        scrollPane.setViewportView(console.textArea);
        scrollPane.getVerticalScrollBar().setFocusable(false);
        pane.setFocusable(true);
        pane.setLayout(new BorderLayout());
        pane.add(icon, BorderLayout.WEST);
        pane.add(scrollPane, BorderLayout.CENTER);
        // Each timer tick calls refreshOutput through WaitOutputRefreshListener.
        timer = new ProgressTimer(this, "Espere, por favor.");
        timer.addActionListener(new WaitOutputRefreshListener(this));
    }

    final void refreshOutput() {
        // Hiding also stops the timer through setVisible, ending the refresh cycle.
        if (!console.monitor.isBusy()) {
            setVisible(false);
            return;
        }
        if (console.buffer.size() > 0) {
            try {
                // ConsoleStream encodes in cp1252, so the bytes are decoded with the same charset
                // before the buffer is emptied.
                console.textArea.append(console.buffer.toString("cp1252"));
                console.buffer.reset();
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            String text = console.textArea.getText();
            // Keeps the area short: past 2048 characters the oldest 512 are removed. The caret
            // then moves to the end to keep the newest output in view.
            if (text.length() > 2048) {
                console.textArea.replaceRange("", 0, 512);
            }
            console.textArea.setCaretPosition(console.textArea.getText().length());
        }
    }

    void init() {
        String message = "\u00bf Desea cancelar el proceso ?";
        String[] options = {" S\u00ed ", " No "};
        if (Dialogs.confirm(this, "Cancelar Proceso", message, options[0], options[1], Dialogs.QUESTION)) {
            // ConsoleStream returns this flag from isClosed, so a task that checks it can stop
            // even when no cancel task is set.
            console.cancelled = true;
            if (console.cancelTask != null) {
                System.out.println("Cancelando...");
                console.cancelTask.run();
            }
        }
    }

    @Override
    public void showCentered() {
        pack();
        // The timer starts before the superclass shows the dialog, so ticks run while it is on
        // screen.
        timer.start();
        super.showCentered();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (!visible) {
            timer.stop();
        }
    }

    @Override
    public boolean allowsWindowEvent() {
        // Each call asks the cancel question and returns false whatever the answer.
        init();
        return false;
    }
}
