/*
 * Report-formats window for VAT output formats. The constructor attaches its form, and create
 * returns a lookup dialog over FORIVAREP.
 */
package app.ui;

public class VatOutputFormatsWindow extends ReportFormatsWindow {
    public VatOutputFormatsWindow(Application application) {
        super(application, "Formatos de IVA Repercutido");
        new VatOutputFormatForm(this);
    }

    public static LookupDialog create(Application application) {
        return new LookupDialog(application, "Formatos de IVA Repercutido", "FORIVAREP", 2, 40);
    }
}
