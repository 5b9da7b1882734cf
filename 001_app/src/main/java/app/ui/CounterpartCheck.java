package app.ui;

class CounterpartCheck extends BackgroundTask {
    final RealizationDialog form;

    CounterpartCheck(RealizationDialog f,MessageHandler page) {
        super(page);
        form = f;
    }

    @Override
    public void close3() throws MissingFieldException {
        // The counterpart is required only while the entry checkbox is selected.
        if ( form.entryCheck.isSelected() && form.counterpartField.get()==null )
            throw new MissingFieldException("Contrapartida");
    }

}
