/*
 * Validation task that throws MissingFieldException when the emit type combo holds anything but
 * "D", including null, and no first cheque number is entered.
 */
package app.ui;

class ChequeNumberCheck extends BackgroundTask {
    final RealizationDialog form;

    ChequeNumberCheck(RealizationDialog f,MessageHandler page) {
        super(page);
        form = f;
    }

    @Override
    public void perform() throws MissingFieldException {
        if ( ! "D".equals(form.emitTypeCombo.get()) && form.numberField.get()==null )
            throw new MissingFieldException("Número del Primer Cheque/Pagaré");
    }

}
