/*
 * Validation task that requires a cheque/promissory-note book series whenever the emit type combo
 * is not "D", a null combo included, and throws MissingFieldException otherwise.
 */
package app.ui;

class ChequeSeriesCheck extends BackgroundTask {
    final RealizationDialog form;

    ChequeSeriesCheck(RealizationDialog f,MessageHandler page) {
        super(page);
        form = f;
    }

    @Override
    public void perform() throws MissingFieldException {
        if ( ! "D".equals(form.emitTypeCombo.get()) && form.serieField.get()==null )
            throw new MissingFieldException("Serie del Talonario de Cheques/Pagarés");
    }

}
