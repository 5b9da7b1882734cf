/*
 * Form over BDDATOS keyed by company and year, with its insert, save and delete actions turned
 * off. The company code also fills the company name from EMPRESAS, and the popup menu offers to
 * restore the database users.
 */
package app.ui;

import java.awt.BorderLayout;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;

class DatabaseForm extends DataForm {

	final DatabaseListFrame app;

	/**
	 * Shared with the linked company record, so one field is both the EMPRESA key column and the
	 * CODIGO looked up in EMPRESAS.
	 */
	CodeTextField companyField = new IntegerField(4);
	private CodeTextField companyName = new CodeTextField(40);
	CodeTextField yearField = new IntegerField(4);

	DatabaseForm(DatabaseListFrame app) {
		super(app, "BDDATOS", "Bases de Datos");
		this.app = app;
		setInsertAction(false);
		setSaveAction(false);
		setDeleteAction(false);
		setEditable(true);
		Row row = getRecord();
		row.addColumn("EMPRESA", companyField);
		row.addColumn("ANYO", yearField);
		// A row is found only by the pair of company and year.
		setKeyColumns("EMPRESA,ANYO");
		addTableLookup("ANYO");
		Row companyRecord = new Row();
		companyRecord.addColumn("CODIGO", companyField);
		companyRecord.addColumn("NOMBRE", companyName);
		// Filling the company code brings NOMBRE from EMPRESAS into the disabled name field beside
		// it.
		addLinkedField("CODIGO", companyRecord, "EMPRESAS", "EMPRESA", "Empresa");
	}

	final void buildPanel() {
		final FormPanel form = new FormPanel();
		form.setBorder(new LabeledBorder());
		form.addRow("Empresa:", companyField, companyName);
		form.addRow("Año:", yearField, new JLabel(Icons.saveIcon));
		// Key listeners are bound to the year field, the field that completes the key.
		app.bindKeyListeners(new JComponent[]{yearField});
		app.getContentPane().add(form, BorderLayout.NORTH);
		app.getContentPane().add(app.formPanel.buildPanel(), BorderLayout.CENTER);
	}

	@Override
	public void showMenu() throws SQLException {
		// Does nothing without a loaded database. Otherwise it asks first, restores, and then
		// reloads so the form shows the result.
		if (!isLoaded()) return;
		if (Dialogs.confirm(app, app.getTitle(), "¿Desea restaurar los usuarios de la base de datos?",
				"Sí", "No", Dialogs.QUESTION)) {
			new RestoreUsersTask(this, this).execute();
			reloadFromDb();
		}
	}
}
