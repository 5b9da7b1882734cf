/*
 * Dialog offering two options, check only and convert DOS characters. On accept it asks for an
 * import file and passes its path and both options to an AmortizationImportWorker, together with
 * the session.
 */
package app.ui;

import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

class AmortizationImportDialog extends DbActionDialog
{
	private BoundCheckBox convertDosChars = new BoundCheckBox("Convertir caracteres de DOS");
	private BoundCheckBox checkOnly = new BoundCheckBox("Sólo comprobar importación");

	final DbSession session;

	AmortizationImportDialog(DbSession context)
	{
		super(context);

		session = context;
		FormPanel panel = new FormPanel();
		panel.setBorder(new EmptyBorder(5,5,5,5));
		panel.addComponentRow(checkOnly);
		panel.addComponentRow(convertDosChars);
		panel.addVerticalSpace(2);

		panel.addTextNext("Pulse");
		panel.addIcon(Icons.acceptIcon);
		panel.addText("y seleccione el fichero de importación.");
		getContentPane().add(panel);
	}

	@Override
	public void onLoad() throws SQLException
	{
		FileDialogHelper dialog = new FileDialogHelper();
		dialog.setTitle(getTitle());

		if (dialog.showOpenDialog(getApp()))
		{
			// The dialog closes before the worker is built. If the file chooser is cancelled,
			// nothing happens.
			requestClose();
			new AmortizationImportWorker(
					session,
					dialog.getFileWithExtension().getPath(),
					convertDosChars.isSelected(),
					checkOnly.isSelected()
			);
		}
	}
}
