package app.ui;

import javax.swing.JComponent;

/**
 * Window for withholding types in TIPOSRET, with code, name, percentage, account and a flag for
 * inclusion in the 347 return. The account field is built from the company and passed to
 * AccountSupport together with its name field and the data form. createForm builds a separate
 * lookup dialog on the same table.
 */
public class WithholdingTypeForm extends FormWindow {
	private CodeTextField codeField = new IntegerField(2);
	private CodeTextField nameField = new CodeTextField(30);
	private CodeTextField percentField = new DecimalField(4, 2);
	private CodeTextField accountField;
	private CodeTextField accountNameField = new CodeTextField(40);
	private BoundCheckBox include347Box = new BoundCheckBox(
			"Incluir en Liquidaci\u00f3n 347");

	public static LookupDialog createForm(Application parent) {
		return new LookupDialog(parent, "Tipos de Retenci\u00f3n", "TIPOSRET",
				2, 30);
	}

	public WithholdingTypeForm(Application parent, AccountingParams company) {
		super(parent);
		this.setFrameIcon(Icons.configureIcon);
		// Created in the constructor because it needs the company passed in.
		this.accountField = new TextFieldEnhancer(company);
		DataForm configFrame = new DataForm(this,
				"TIPOSRET", "Tipos de Retenci\u00f3n");
		Row record = configFrame.getRecord();
		record.addColumn("CODIGO", codeField);
		record.addColumn("NOMBRE", nameField);
		record.addColumn("PORCENT", percentField);
		record.addColumn("CUENTA", accountField);
		record.addColumn("IVA347", include347Box);
		configFrame.setKeyColumns("CODIGO");
		configFrame.addTableLookup("CODIGO,NOMBRE");
		// Called after CUENTA is added to the record, so AccountSupport receives a form that
		// already holds the account column.
		AccountSupport.replaceAccountInDataAccess(configFrame, accountField,
				this.accountNameField, "Cuenta");

		GridFormPanel panel = new GridFormPanel();
		panel.addLabeledRow("C\u00f3digo:", codeField);
		panel.addLabeledRow("Nombre:", nameField);
		panel.addLabeledRow("Porcentaje:", percentField);
		panel.addLabeledPair("Cuenta:", accountField, accountNameField);
		panel.addLabeledRow("", this.include347Box);
		panel.addIcon(Icons.saveIcon);
		// Key listeners are bound to the check box, the last field in the panel.
		this.bindKeyListeners(new JComponent[] { this.include347Box });
		getContentPane().add(panel);
	}
}
