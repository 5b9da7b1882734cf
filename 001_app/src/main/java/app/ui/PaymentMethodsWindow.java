package app.ui;

public class PaymentMethodsWindow extends FormWindow {
    public PaymentMethodsWindow(Application application) {
        super(application);
        setResizable(true);
        new PaymentMethodForm(this);
    }

    /**
     * Catalogue report over FORMASPAGO, built on the same LookupDialog shape as the other format
     * windows.
     */
    public static LookupDialog create(Application application) {
        return new LookupDialog(application, "Formas de Pago", "FORMASPAGO", 2, 30);
    }
}
