package app.ui;

class ManagementTypeCheck extends ActionBase2
{
	final CollectionDialog dialog;

	ManagementTypeCheck(CollectionDialog program, AppContext context)
	{
		super(context);
		dialog = program;
	}

	@Override
	public void close3() throws ValidationException
	{
		// A bank type (non-null) needs a code; cash never does.
		if (dialog.managementType.get() != null && dialog.managementCode.get() == null)
			throw new ValidationException("Banco");
	}
}
