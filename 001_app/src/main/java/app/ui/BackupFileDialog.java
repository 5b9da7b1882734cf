package app.ui;

import java.awt.Container;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/**	Muestra el nombre de la base de datos y pide al usuario
	el archivo destino de la copia de seguridad.
*/

class BackupFileDialog extends DbActionDialog {

	final BackupTool owner;

	BackupFileDialog(BackupTool owner) {
		super(owner);
		this.owner = owner;

		GridFormPanel contents = new GridFormPanel();
		contents.setBorder(new EmptyBorder(5, 5, 5, 5));
		// Shows the database name that BackupTool sets before creating this dialog.
		JLabel nameLabel = new JLabel(owner.databaseName);
		nameLabel.setFont(UiHelper.boldFont);
		contents.addTextRow("Nombre de la base de datos:  ");
		contents.addComponent(nameLabel);
		contents.addTextRow("Pulse");
		contents.addIcon(Icons.acceptIcon);
		contents.addText("y seleccione el archivo destino . . .");

		Container root = getContentPane();
		root.add(contents);
	}

	/**
		Muestra el diálogo para elegir el fichero de salida.
	*/

	@Override
	public void load() {
		FileDialogHelper dialog = new FileDialogHelper();
		dialog.setTitle(getTitle());
		dialog.setFileName(owner.databaseName + ".bd4");
		dialog.setExtension("bd4");
		if (dialog.showSaveDialogConfirmed(getApp())) {
			// This dialog closes before the import task starts. Cancelling the file chooser leaves
			// it open.
			requestClose();
			new FileImportTask(owner, dialog.getFileWithExtension());
		}
	}

}
