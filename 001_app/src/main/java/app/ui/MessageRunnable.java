/*
 * Carries the outcome of an update to the event thread and shows the message if there is one. On
 * failure it clears busy and re-enables the controls; on success with an installer it asks where
 * to save it; otherwise it exits the program.
 */
package app.ui;

import java.io.File;

class MessageRunnable implements Runnable {

  final String message;
  final boolean failed;
  final File file;
  final UpdateWindow parent;

  MessageRunnable(UpdateWindow parent, String message, boolean failed, File file) {
    this.parent = parent;
    this.message = message;
    this.failed = failed;
    this.file = file;
  }

  @Override
  public void run() {
    if (message != null) {
      String title = parent.configProps.getProperty("TITULO");
      Dialogs.showMessage(parent, title, message, "Aceptar", failed ? Dialogs.ERROR : Dialogs.INFORMATION);
    }
    if (failed) {
      parent.busy = false;
      parent.setControlsEnabled(true);
    } else if (file != null) {
      parent.saveUpdateFile(file);
    } else {
      System.exit(0);
    }
  }

}
