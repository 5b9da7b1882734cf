package app.ui;

import javax.swing.AbstractButton;

import lib.util.Holder;

class CounterpartCheck extends BackgroundTask {
    final AbstractButton entryCheck;
    final Holder counterpartField;

    CounterpartCheck(RealizationDialog f,MessageHandler page) {
        super(page);
        entryCheck = f.generateEntryCheck;
        counterpartField = f.counterpartField;
    }

	CounterpartCheck(CollectionDialog program, MessageHandler context)
	{
		super(context);
		entryCheck = program.generateEntry;
		counterpartField = program.counterpart;
	}

    @Override
    public void perform() throws MissingFieldException {
        // The counterpart is required only while the entry checkbox is selected, the same rule
        // as the concept.
        if ( entryCheck.isSelected() && counterpartField.get()==null )
            throw new MissingFieldException("Contrapartida");
    }

}
