package app.ui;

/**
 * Runs on the event thread. "No" calls the worker's cancel(), while "Si" lets the import go
 * on.
 */
class AccountsImportErrorPrompt implements Runnable {

  final String                 message;
  final AccountsImportWorker   owner;

  AccountsImportErrorPrompt (AccountsImportWorker owner, String message)
  {
    this.owner   = owner;
    this.message = message;
  }

  @Override
  public void run()
  {
    if (!Dialogs.confirm (owner, "Error", message + "\n\n¿ Desea continuar ?", "Si", "No", Dialogs.DEFAULT_OPTION))
      owner.cancel();
  }
}
