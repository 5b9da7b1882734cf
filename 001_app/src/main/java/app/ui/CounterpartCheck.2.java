package app.ui;

class CounterpartCheck extends ActionBase2
{
	final CollectionDialog dialog;

	CounterpartCheck(CollectionDialog program, AppContext context)
	{
		super(context);
		dialog = program;
	}

	@Override
	public void close3() throws ValidationException
	{
		// A counterpart is required only while an entry is generated, the same rule as the
		// concept.
		if (dialog.generateEntry.isSelected() && dialog.counterpart.get() == null)
			throw new ValidationException("Contrapartida");
	}
}
