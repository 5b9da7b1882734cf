/*
 * Background check that raises a missing Banco field when a bank type is chosen without a
 * management code. Cash always passes.
 */
package app.ui;

class ManagementTypeCheck extends BackgroundTask
{
	final CollectionDialog dialog;

	ManagementTypeCheck(CollectionDialog program, MessageHandler context)
	{
		super(context);
		dialog = program;
	}

	@Override
	public void perform() throws MissingFieldException
	{
		if (dialog.managementType.get() != null && dialog.managementCode.get() == null)
			throw new MissingFieldException("Banco");
	}
}
