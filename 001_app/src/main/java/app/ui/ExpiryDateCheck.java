/*
 * Validation task that requires a due date unless the emit type combo holds "D", and reports a
 * missing one through MissingFieldException.
 */
package app.ui;

class ExpiryDateCheck extends BackgroundTask {
    final RealizationDialog form;

    ExpiryDateCheck(RealizationDialog f,MessageHandler page) {
        super(page);
        form = f;
    }

    @Override
    public void perform() throws MissingFieldException {
        if ( ! "D".equals(form.emitTypeCombo.get()) && form.dueDateField.get()==null )
            throw new MissingFieldException("Fecha de Vencimiento");
    }

}
