/*
 * Edits a menu permission record, its code and name, and keeps its MENLINEAS lines in step with
 * the menu items checked in the owning window's tree. The header fields are bound to CODIGO and
 * NOMBRE, with CODIGO as key. Insert and update write the header through DataForm and then write
 * one line per checked item; update first removes the old lines. The form panel goes at the north
 * of the window and the menu tree's scroll pane in the centre.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;

import lib.util.XArray;

class MenuPermissionsFrame extends DataForm {
	final PermissionsWindow permissionsWindow;
	/**
	 * Two-digit integer key bound to CODIGO; insertLines and deleteLines read it as the permission
	 * code.
	 */
	CodeTextField codeField = new IntegerField (2);
	private CodeTextField nameField = new CodeTextField (40);
		
	
	MenuPermissionsFrame (final PermissionsWindow permissionsWindow) {
		super (permissionsWindow, "MENPERMISOS", "Permisos de Menús");
		this.permissionsWindow = permissionsWindow;
		setDetailMode (true);
		buildFieldMappings ();
		buildLayout ();
	}


	private void buildFieldMappings () {
		Row params;

		// Controles y parámetros comunes para todas las operaciones
		params = getRecord ();
		params.addColumn ("CODIGO", this.codeField);
		params.addColumn ("NOMBRE", this.nameField);
		setKeyColumns ("CODIGO");
		addTableLookup ("CODIGO");
		addTableLookup ("NOMBRE");
		addRequiredCheck (this.nameField, "Nombre");
	}


	private void buildLayout () {
		FormPanel panel = new FormPanel ();

		panel.addLabeledRow ("Código:", this.codeField);
		panel.addLabeledRow ("Nombre:", this.nameField);
		panel.addVerticalSpace (4);
		this.permissionsWindow.getContentPane ().add (panel,  "North");
		this.permissionsWindow.getContentPane ().add (this.permissionsWindow.menuPanel.createScrollPane (),
				"Center");
	}


	public @Override
	void insert () throws SQLException {
		super.insert ();
		insertLines ();
	}


	public @Override
	void update () throws SQLException {
		super.update ();
		// Deleting before inserting replaces the whole line set, so unchecked items disappear and
		// lines already stored are not written twice.
		deleteLines ();
		insertLines ();
	}


	public @Override
	void onAfterLoad () throws SQLException {
		(new PostAction (this, this)).execute ();
		this.permissionsWindow.menuPanel.tree.repaint ();
	}


	public @Override
	void initNew () throws SQLException {
		super.initNew ();
		// A new permission starts from the menu model's items, so the tree matches the new
		// record.
		this.permissionsWindow.menuPanel.reloadChecked ();
	}


	private void insertLines () throws SQLException {
		PreparedStatement statement;
		Integer code;
		XArray rows, row;

		statement = getConnection ().prepareStatement ("CALL MULTI_INSERT ('MENLINEAS','MENPERMISO,MENU',?)");
		code = (Integer) this.codeField.get ();
		rows = new XArray ();
		// Each checked item becomes a [code, item] pair; for code 3 and items A and B the
		// procedure receives [[3, A], [3, B]], in HashSet iteration order.
		for (String item : (HashSet<String>) this.permissionsWindow.menuPanel.checkedItems) {
			row = new XArray ();
			row.add (code);
			row.add (item);
			rows.add (row);
		}
		try {
			statement.setObject (1, rows);
			statement.executeUpdate ();
		} finally {
			statement.close ();
		}
	}


	private void deleteLines () throws SQLException {
		PreparedStatement statement;

		statement = getConnection ().prepareStatement ("DELETE FROM MENLINEAS WHERE MENPERMISO=?");
		statement.setObject (1, this.codeField.get ());
		statement.executeUpdate ();
		statement.close ();
	}
}
