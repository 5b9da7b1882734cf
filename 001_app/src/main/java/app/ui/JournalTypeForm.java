/*
 * Edits journal types in TDIARIOS and builds its panel straight into the parent window. Type 1 is
 * protected: save refuses any change to a record whose code is 1, and deleteRow refuses to delete
 * it. Both throw an SQLException carrying the user message.
 */
package app.ui;

import java.sql.SQLException;

import javax.swing.JComponent;

class JournalTypeForm extends DataForm {
	private IntegerField codeField = new IntegerField(2);
	private CodeTextField nameField = new CodeTextField(30);
	final TiposDiariosWindow parentFrame;

	JournalTypeForm(TiposDiariosWindow parent) {
		super(parent, "TDIARIOS", "Tipos de Diarios");
		this.parentFrame = parent;
		Row record = this.getRecord();
		record.addColumn("CODIGO", codeField);
		record.addColumn("NOMBRE", nameField);
		setKeyColumns("CODIGO");
		// Code and name get separate lookups rather than one combined lookup.
		addTableLookup("CODIGO");
		this.addTableLookup("NOMBRE");

		GridFormPanel panel = new GridFormPanel();
		panel.addLabeledRow("C\u00f3digo:", codeField);
		panel.addLabeledIcon("Nombre:", nameField, Icons.saveIcon);
		parent.bindKeyListeners(new JComponent[] { nameField });
		this.parentFrame.getContentPane().add(panel);
	}

	@Override
	public void save() throws SQLException {
		// A save with no change goes through even for type 1, because the current record equals
		// the one loaded.
		if (!this.getRecord().equals(this.getOriginalRecord())
				&& this.codeField.getValue().intValue() == 1) {
			throw new SQLException(
					"No se puede modificar el tipo de diario 1 porque es el general.");
		}
		super.save();
	}

	@Override
	public void deleteRow() throws SQLException {
		// Checked before the superclass delete, so type 1 is never removed.
		if (this.codeField.getValue().intValue() == 1) {
			throw new SQLException(
					"No se puede borrar el tipo de diario 1 porque es el general.");
		}
		super.deleteRow();
	}
}
