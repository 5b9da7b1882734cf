/*
 * Validation task that requires a concept whenever the generate-entry checkbox is selected. The
 * checkbox and the field can come from a RealizationDialog or a CollectionDialog.
 */
package app.ui;

import javax.swing.AbstractButton;

import lib.util.Holder;

class ConceptCheck extends BackgroundTask {
    final AbstractButton entryCheck;
    final Holder conceptField;

    ConceptCheck(RealizationDialog f,MessageHandler page) {
        super(page);
        entryCheck = f.generateEntryCheck;
        conceptField = f.conceptField;
    }

	/**
	 * Both constructors keep references to the live components, so perform sees their state at the
	 * time it runs.
	 */
	ConceptCheck(CollectionDialog program, MessageHandler context)
	{
		super(context);
		entryCheck = program.generateEntry;
		conceptField = program.concept;
	}

    @Override
    public void perform() throws MissingFieldException {
        if ( entryCheck.isSelected() && conceptField.get()==null )
            throw new MissingFieldException("Concepto");
    }

}
