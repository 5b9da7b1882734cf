/*
 * Header form for classification types. It edits CODIGO and NOMBRE in the activity's TIPOS table
 * and requires a name. buildLayout places the form at the top of the owner window and the entry
 * editor's panel in the center. It reads owner.entryEditor, so it must run after the frame has
 * created the editor.
 */
package app.ui;

import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JLabel;

class ClassificationTypeForm extends DataForm {
	private CodeTextField codeField = new IntegerField(10);
	private CodeTextField nameField = new CodeTextField(40);
	final ClassificationTypeFrame owner;

	ClassificationTypeForm(ClassificationTypeFrame parent, String activityType) {
		// For "CLIENTES" the table is "TIPOSCLI" and the title "Tipos de Clasificación de
		// Clientes".
		super(parent, ClassificationTypeFrame.tableNameFor(activityType),
				ClassificationTypeFrame.titleFor(activityType));
		this.owner = parent;
		initColumns();
	}

	private void initColumns() {
		Row record = getRecord();
		record.addColumn("CODIGO", this.codeField);
		record.addColumn("NOMBRE", this.nameField);
		setKeyColumns("CODIGO");
		addTableLookup("CODIGO,NOMBRE");
		// A record cannot be saved with an empty name.
		this.addRequiredCheck(this.nameField, "Nombre");
	}

	void buildLayout(String activityType) {
		FormPanel formPanel = new FormPanel();
		formPanel.setBorder(new LabeledBorder());
		formPanel.addRow("Código:", this.codeField);
		formPanel.addRow("Nombre Clasificación:", this.nameField,
			new JLabel(Icons.saveIcon));
		this.owner.bindKeyListeners(new JComponent[] { this.nameField });
		Container contentPane = this.owner.getContentPane();
		contentPane.add(formPanel, "North");
		contentPane.add(this.owner.entryEditor.buildPanel(activityType), "Center");
	}
}
