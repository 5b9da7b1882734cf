/*
 * Stores fileName before constructing the ImportDialog on this action, so the dialog can read it.
 */
package app.ui;

public class ImportDatabaseDialog extends DbAction {
	
	String fileName;
	
	public ImportDatabaseDialog(Application frame, String fileName) {
		super(frame, "Importar Base de Datos");
		this.fileName = fileName;
		new ImportDialog(this);
	}
}
