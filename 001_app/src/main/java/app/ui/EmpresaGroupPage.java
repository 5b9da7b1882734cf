/*
 * Lists the companies of the group selected in the parent's grupos form and lets the user add or
 * remove one. No row is ever inserted into or deleted from EMPRESAS. Adding sets a company's GRUPO
 * and removing clears it, both through an UPDATE. The codigo field is shared by the record, the
 * company lookup and the panel, so the code typed there is the one saved and the one used to fill
 * nombre.
 */
package app.ui;

import java.awt.BorderLayout;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

class EmpresaGroupPage extends TableLookupForm {

	private CodeTextField codigo = new IntegerField(4);
	private CodeTextField nombre = new CodeTextField(40);
	final GruposEmpresasFrame parent;

	EmpresaGroupPage(GruposEmpresasFrame parent) {
		super (parent, "EMPRESAS", "");
		this.parent = parent;
		// No new rows are created, so no company code is numbered; membership is set through
		// insert.
		setKeyGenerated(false);
		addFields();
	}

	private void addFields() {
		Row record = getRecord();
		record.addColumn("GRUPO");
		record.addColumn("CODIGO", codigo);

		setOrderBy("GRUPO,CODIGO");
		linkParent(parent.grupos);

		Row lookup = new Row();
		lookup.addColumn("CODIGO", codigo);
		lookup.addColumn("NOMBRE", nombre);
		addCheckedForeignKey("CODIGO", lookup, "EMPRESAS", "Empresa");

		BrowsePanel browse = getTable();
		browse.addField("CODIGO", "", 4, "GRUPO,CODIGO");
		browse.addWideField(columnNameOf(nombre), "Empresa", 40);
	}

	final JComponent buildPanel() {
		GridFormPanel f0 = new GridFormPanel();
		f0.setBorder(new LabeledBorder());
		f0.addLabeledPair("Empresa:", codigo, nombre);
		f0.addIcon(Icons.saveIcon);
		parent.bindKeyListeners(codigo);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(getTable(), BorderLayout.CENTER);
		panel.add(f0, BorderLayout.SOUTH);
		return panel;
	}

	@Override
	public void insert() throws SQLException {
		// The GRUPO IS NULL condition refuses a company that already belongs to a group. Zero rows
		// updated covers both that case and a code that does not exist, and both throw the same
		// error after the statement is closed.
		PreparedStatement ps = getConnection().prepareStatement(
				"UPDATE EMPRESAS SET GRUPO=? WHERE GRUPO IS NULL AND CODIGO=?");
		Row record = getRecord();
		Integer codigo = (Integer) record.getValueByName("CODIGO");
		boolean failed;
		try {
			ps.setObject(1, record.getValueByName("GRUPO"));
			ps.setObject(2, codigo);
			failed = ps.executeUpdate() == 0;
		} finally {
			ps.close();
		}
		if (failed) {
			throw new SQLException(
					"La empresa " + codigo +
					" ya est\u00E1 asignada a otro grupo."
					);
		}
	}

	/**
	 * Every save sets the membership: a company typed over the one shown joins the group as on a
	 * new record.
	 */
	@Override
	public void update() throws SQLException {
		insert();
	}

	@Override
	public void deleteRecord()
		throws SQLException {
		// GRUPO is cleared only when the company belongs to this group. Zero rows updated means it
		// does not, and the error is thrown.
		PreparedStatement ps = getConnection().prepareStatement(
				"UPDATE EMPRESAS SET GRUPO=NULL WHERE GRUPO=? AND CODIGO=?");
		Row record = getRecord();
		boolean failed;
		try {
			ps.setObject(1, record.getValueByName("GRUPO"));
			ps.setObject(2, record.getValueByName("CODIGO"));
			failed = ps.executeUpdate() == 0;
		} finally {
			ps.close();
		}
		if (failed) {
			throw new SQLException(
					"No se ha podido quitar la empresa del grupo.");
		}
	}

}
