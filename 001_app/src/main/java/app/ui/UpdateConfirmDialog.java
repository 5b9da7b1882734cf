/*
 * A dialog that prompts the user to run the database update. The constructor builds its message
 * panel; load asks for confirmation, then closes the dialog and starts the update report.
 */
package app.ui;

import javax.swing.border.EmptyBorder;

class UpdateConfirmDialog extends DbActionDialog {
	UpdateConfirmDialog(DatabaseUpdateDialog form) {
		super(form);
		this.form = form;
		FormPanel panel = new FormPanel();
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));
		panel.addTextRow("Pulse");
		panel.addIcon(Icons.acceptIcon);
		panel.addText("para realizar la actualizaci\u00f3n . . .    ");
		getContentPane().add(panel);
	}

	@Override
	public void load() {
		// Declining returns at once: the dialog stays open and no update starts.
		if (!Dialogs.confirm(getApp(), form.getTitle(), "Se va a proceder a la " + "actualizaci\u00f3n de todas las bases de datos.\n\n" + "Es muy importante tener guardada una copia de seguridad de las bases de datos " + "para que este proceso sea reversible.\n\n" + "\u00bf Desea continuar ?", "S\u00ed", "No", Dialogs.QUESTION))
			return;
		requestClose();
		// The dialog closes and the update runs in a task window with its report.
		new ReportAction(form);
	}

	final DatabaseUpdateDialog form;
}
