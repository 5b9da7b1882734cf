/*
 * The error dialog's button bar. Index 0 closes the dialog, index 1 copies the error to the
 * clipboard, and any other index fails with an AssertionError.
 */
package app.ui;

class ErrorButtonBar extends ButtonBar {
    final ErrorDialog dialog;

    ErrorButtonBar(ErrorDialog dialog, String... labels) {
        super(labels);
        this.dialog = dialog;
    }

    @Override
    public void onButtonPressed(int index) {
        switch (index) {
        case 0: // Aceptar
            dialog.closeDialog();
            
            break;
        case 1: // Enviar
            dialog.copyErrorToClipboard();
            
            break;
        default:
            throw new AssertionError();
        }
    }
}
