/*
 * Run by FileCopier on the copier's own thread when the installer copy ends. It shows any copy
 * error in a dialog and then exits the program in both cases.
 */
package app.ui;

class SaveResultRunnable implements Runnable {

  final FileCopier copier;
  final String title;
  final UpdateWindow parent;

  SaveResultRunnable(UpdateWindow parent, FileCopier copier, String title) {
    this.parent = parent;
    this.copier = copier;
    this.title = title;
  }

  @Override
  public void run() {
    Throwable ex = copier.getError();
    if (ex != null) {
      Dialogs.showMessage(parent, title, ex.toString(), "Aceptar", Dialogs.ERROR);
    }
    System.exit(0);
  }

}
