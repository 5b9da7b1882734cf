/*
 * Background check run for the tax ID field: for document type 1 ("DNI o CIF") an ID longer than 9
 * characters raises MissingFieldException. An empty ID passes, and other types have no length
 * limit here.
 */
package app.ui;

final class TaxIdLengthValidator extends BackgroundTask {
    
    final ValidatedTextField DNICIF;
    final KeyboardComboBox documentType;
    
    TaxIdLengthValidator(MessageHandler context, ValidatedTextField DNICIF, KeyboardComboBox documentType) {
        super(context);
        this.DNICIF = DNICIF;
        this.documentType = documentType;
    }

    @Override
    public void perform() throws MissingFieldException {
        String code = DNICIF.getStringValue();
        
        // Example: type 1 with "123456789A" (10 characters) fails, and the same ID with type 3
        // passes.
        if (1 == ((Integer) documentType.get()).intValue() && code != null && code.length() > 9)
            throw new MissingFieldException("Un DNI o CIF no debe tener más de 9 caracteres.");
    }
}
