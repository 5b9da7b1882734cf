/*
 * Runs on the event thread after a backup. It shows the zipper's error, or else ticks the
 * backup-done box that backup-requiring updates check, and then re-enables the window's controls.
 */
package app.ui;

class BackupResultRunnable implements Runnable {

  final BackupCompletionTask parent;

  BackupResultRunnable(BackupCompletionTask parent) {
    this.parent = parent;
  }

  @Override
  public void run() {
    Throwable ex = parent.backupThread.getError();
    if (ex != null) {
      Dialogs.showMessage(parent.parent, parent.title, ex.toString(), "Aceptar", Dialogs.ERROR);
    } else {
      parent.parent.backupDoneBox.setSelected(true);
    }
    parent.parent.setControlsEnabled(true);
  }

}
