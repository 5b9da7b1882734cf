package app.ui;

/**
 * Runs on the event thread. If the user declines to continue after a check error,
 * importer.cancel() is called.
 */
class ContinuePrompt implements Runnable {

    final ContactImporter importer;
    final String message;

    ContinuePrompt(final ContactImporter importer, final String message) {
        this.importer = importer;
        this.message = message;
    }

    @Override
    public void run() {
        final boolean continueCheck = Dialogs.confirm(this.importer, "Error", this.message + "\n\n¿ Desea continuar ?", "Si", "No", Dialogs.QUESTION);
        if (!continueCheck) {
            this.importer.cancel();
        }
    }
}
