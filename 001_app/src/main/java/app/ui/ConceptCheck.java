package app.ui;

class ConceptCheck extends BackgroundTask {
    final RealizationDialog form;

    ConceptCheck(RealizationDialog f,MessageHandler page) {
        super(page);
        form = f;
    }

    @Override
    public void close3() throws MissingFieldException {
        // The concept is required only while the entry checkbox is selected.
        if ( form.entryCheck.isSelected() && form.conceptField.get()==null )
            throw new MissingFieldException("Concepto");
    }

}
