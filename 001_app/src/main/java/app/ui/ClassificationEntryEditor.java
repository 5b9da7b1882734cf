/*
 * Edits the entries of one classification type. Rows are keyed by TIPO plus the singular column
 * for the activity (ACREEDOR, CLIENTE or PROVEEDOR). The editor is linked to the type form as its
 * parent. Entry codes are typed contact codes whose names come from the contacts of that activity.
 * The panel shows a browse table above a small entry form.
 */
package app.ui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class ClassificationEntryEditor extends TableLookupForm {
	private CodeTextField codeField;
	private CodeTextField nameField;
	final ClassificationTypeFrame owner;

	ClassificationEntryEditor(ClassificationTypeFrame parent, String activityType) {
		// The table name is the activity's first three letters followed by TIPOS, e.g. "CLIENTES"
		// gives "CLITIPOS".
		super(parent, ClassificationTypeFrame.suffixTableName(activityType), null);
		this.owner = parent;
		this.codeField = new IntegerField(this.owner.company
				.getSummaryLevel());
		this.nameField = new CodeTextField(40);
		initColumns(activityType);
		initSearch(activityType);
	}

	private void initColumns(String activityType) {
		String singular = ClassificationTypeFrame.singularOf(activityType);
		Row record = getRecord();
		record.addColumn("TIPO");
		record.addColumn(singular, this.codeField);
		// The contact code is the code of an existing contact: it is typed, never numbered.
		setKeyGenerated(false);
		// Composite key, so a contact code is identified within its type rather than across all
		// types.
		setKeyColumns("TIPO," + singular);
		setSearchEnabled(false);
		// Linking to the type form makes the entries follow the type currently shown there;
		// typeForm must already exist.
		linkParent(this.owner.typeForm);
		ContactFormWindow.addContactsByType(this, this.codeField, this.nameField,
				activityType, ClassificationTypeFrame.singularLabel(activityType));
	}

	private void initSearch(String activityType) {
		String singular = ClassificationTypeFrame.singularOf(activityType);
		BrowsePanel browse = createTable(9);
		browse.addColumn("TIPO");
		// The code column's width follows the company's summary level, matching the code field.
		browse.addField(singular, "C\u00f3digo", this.owner.company
				.getSummaryLevel(), "TIPO," + singular);
		browse.addWideField(columnNameOf(this.nameField), "Nombre "
				+ ClassificationTypeFrame.singularLabel(activityType), 40);
	}

	/**
	 * Called by ClassificationTypeForm.buildLayout, after this editor has been built by the frame.
	 */
	JComponent buildPanel(String activityType) {
		FormPanel formPanel = new FormPanel();
		formPanel.setBorder(new LabeledBorder());
		formPanel.addRow("Código:", this.codeField);
		formPanel.addRow("Nombre " + ClassificationTypeFrame.singularLabel(activityType)
				+ ":", this.nameField, new JLabel(Icons.saveIcon));
		this.owner.bindKeyListeners(new JComponent[] { this.codeField });
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(getTable(), "Center");
		panel.add(formPanel, "South");
		return panel;
	}
}
