/*
 * Completion callback for a backup: when the zipper finishes, run posts BackupResultRunnable to
 * the Swing event thread, which then reads this task's window, zipper and title.
 */
package app.ui;

import java.awt.EventQueue;

class BackupCompletionTask implements Runnable {

  final BackupZipper backupThread;
  final String title;
  final UpdateWindow parent;

  BackupCompletionTask(UpdateWindow parent, BackupZipper backupThread, String title) {
    this.parent = parent;
    this.backupThread = backupThread;
    this.title = title;
  }

  @Override
  public void run() {
    EventQueue.invokeLater(new BackupResultRunnable(this));
  }

}
