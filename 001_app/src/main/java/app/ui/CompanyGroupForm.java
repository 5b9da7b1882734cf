/*
 * Form for company groups in GEMPRESAS, keyed by CODIGO with a lookup on code and name.
 * buildLayout puts the form at the top of the owner window and the owner's empresas panel in the
 * center, so the owner must have created that panel first.
 */
package app.ui;

import javax.swing.JComponent;

class CompanyGroupForm extends DataForm {
	private CodeTextField codeField = new IntegerField(4);
	private CodeTextField nameField = new CodeTextField(30);
	final GruposEmpresasFrame owner;

	CompanyGroupForm(GruposEmpresasFrame parent) {
		super(parent, "GEMPRESAS", "Grupos Empresas");
		this.owner = parent;
		initColumns();
	}

	private void initColumns() {
		Row record = getRecord();
		record.addColumn("CODIGO", this.codeField);
		record.addColumn("NOMBRE", this.nameField);
		setKeyColumns("CODIGO");
		addTableLookup("CODIGO,NOMBRE");
	}

	final void buildLayout() {
		GridFormPanel formPanel = new GridFormPanel();
		formPanel.setBorder(new LabeledBorder());
		formPanel.addLabeledField("Código:", this.codeField);
		formPanel.addLabeledField("  Nombre:", this.nameField);
		formPanel.addIcon(Icons.saveIcon);
		this.owner.bindKeyListeners(new JComponent[] { this.nameField });
		this.owner.getContentPane().add(formPanel, "North");
		this.owner.getContentPane().add(this.owner.empresas.buildPanel(),
			"Center");
	}
}
