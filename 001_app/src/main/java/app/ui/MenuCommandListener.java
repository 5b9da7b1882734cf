package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Shows the help page of the window's menu command (set by FormWindow.setReloadMessage).
 */
class MenuCommandListener implements ActionListener {

    final FormWindow form;
    final String command;

    MenuCommandListener(FormWindow formwindow, String command) {
        form = formwindow;
        this.command = command;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        form.getOwnerWindow().showHelp(command);
    }
}
