/*
 * Reacts to a change of the backup-done check box by calling showBackupWarning, which warns only
 * when the box became checked.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BackupWarningListener implements ActionListener {

  final UpdateWindow parent;

  BackupWarningListener(UpdateWindow parent) {
    this.parent = parent;
  }

  @Override
  public void actionPerformed(ActionEvent ev) {
    parent.showBackupWarning();
  }

}
