/*
 * Action that, for a row, asks where to save the direct debit file of its CODIGO receipt,
 * suggesting a name such as Pagos-12.c68 for code 12. If the save dialog is confirmed, it starts a
 * DirectDebitWriter on the chosen file.
 */
package app.ui;

/**
 * @see DirectDebitWriter
 */
public class DirectDebitFile extends DbAction
{
	AccountingParams session;

	public DirectDebitFile(Application context, AccountingParams selection)
	{
		super(context, "Pagos Domiciliados a Disco");
		session = selection;
	}

	@Override
	public void executeWith(Row row)
	{
		Integer receipt = (Integer)row.getValueByName("CODIGO");
		FileDialogHelper dialog = new FileDialogHelper();
		dialog.setTitle("Pagos Domiciliados a Disco");
		dialog.setFileName("Pagos-" + receipt + ".c68");

		if (dialog.showSaveDialogConfirmed(getSession()))
		{
			new DirectDebitWriter(this, receipt, dialog.getFileWithExtension());
		}
	}
}
