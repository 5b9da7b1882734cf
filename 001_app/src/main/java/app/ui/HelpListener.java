/*
 * Forwards a click of the help button to UpdateWindow.showHelp, which explains the backup
 * requirement in a message box.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HelpListener implements ActionListener {

  final UpdateWindow parent;

  HelpListener(UpdateWindow parent) {
    this.parent = parent;
  }

  @Override
  public void actionPerformed(ActionEvent ev) {
    parent.showHelp();
  }

}
