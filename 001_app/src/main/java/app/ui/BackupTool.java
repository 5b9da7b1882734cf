package app.ui;

import java.sql.SQLException;

/**
	Esta herramienta se utiliza para guardar una copia de seguridad de la base de datos en un archivo BD4.
*/

public class BackupTool extends DbAction {

	String databaseName;

	boolean showDialog;

	/**
		Obtiene el nombre de la base de datos y abre el diálogo
		para elegir el archivo de destino.
	*/

	public BackupTool(Application owner, boolean showDialog) {
		super(owner, "Guardar Copia de Seguridad");
		this.showDialog = showDialog;
		try {
			databaseName = owner.getConnection().getMetaData().getURL();
			// Keeps the text after the last slash of the URL. A URL without a slash is kept whole.
			databaseName = databaseName.substring(databaseName.lastIndexOf('/') + 1);
		} catch (SQLException error) {
			// Rethrown unchecked, carrying only the error's text.
			throw new RuntimeException(error.toString());
		}
		new BackupFileDialog(this);
	}

}
