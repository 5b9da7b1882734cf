/*
 * Resizable window that hosts the payment-letter format form; create returns a lookup dialog over
 * FORCOBROSCARTA.
 */
package app.ui;

public class PaymentLetterFormatsWindow extends FormWindow {
    public PaymentLetterFormatsWindow(Application application) {
        super(application);
        setResizable(true);
        setFrameIcon(Icons.configureIcon);
        new PaymentLetterFormatForm(this);
    }

    public static LookupDialog create(Application application) {
        return new LookupDialog(application, "Formatos de Cartas de Cobros", "FORCOBROSCARTA", 2, 40);
    }
}
