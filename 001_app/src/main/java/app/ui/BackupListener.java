/*
 * Forwards a click of the backup button to UpdateWindow.startBackup, which asks for a zip file and
 * starts zipping.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BackupListener implements ActionListener {

  final UpdateWindow parent;

  BackupListener(UpdateWindow parent) {
    this.parent = parent;
  }

  @Override
  public void actionPerformed(ActionEvent ev) {
    parent.startBackup();
  }

}
