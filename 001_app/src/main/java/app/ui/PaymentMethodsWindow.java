package app.ui;

public class PaymentMethodsWindow extends FormWindow {
    public PaymentMethodsWindow(Application application) {
        super(application);
        setResizable(true);
        new PaymentMethodForm(this);
    }

    /**
     * Catalogue report over FORMASPAGO, built on the same CatalogReport shape as the other format
     * windows.
     */
    public static CatalogReport create(Application application) {
        return new CatalogReport(application, "Formas de Pago", "FORMASPAGO", 2, 30);
    }
}
