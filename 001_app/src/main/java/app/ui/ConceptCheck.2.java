package app.ui;

class ConceptCheck extends ActionBase2
{
	final CollectionDialog dialog;

	ConceptCheck(CollectionDialog program, AppContext context)
	{
		super(context);
		dialog = program;
	}

	@Override
	public void close3() throws ValidationException
	{
		// A concept is required only while an entry is being generated.
		if (dialog.generateEntry.isSelected() && dialog.concept.get() == null)
			throw new ValidationException("Concepto");
	}
}
