/*
 * Background check run for the country field: when the document type is anything but 1 ("DNI o
 * CIF") and no country code is entered, it raises MissingFieldException. documentType must hold an
 * Integer for the unboxing to work.
 */
package app.ui;

final class CountryCodeValidator extends BackgroundTask {
    
    final KeyboardComboBox documentType;
    final CodeTextField country;
    
    CountryCodeValidator(MessageHandler context, KeyboardComboBox documentType, CodeTextField country) {
        super(context);
        this.documentType = documentType;
        this.country = country;
    }

    @Override
    public void perform() throws MissingFieldException {
        if (1 != ((Integer) documentType.get()).intValue()
                && country.get() == null)
            throw new MissingFieldException("Código de País");
    }
}
