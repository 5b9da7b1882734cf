/*
 * Options form for the asset card listing. It binds type, code, acquisition date range and
 * situation into the row the report reads. The type is looked up in AMORTIP. The type-and-code
 * pair is checked against AMORTIZ through a separate row that also fills the asset name. A
 * validator task rejects a code given without a type. The situation items store the same condition
 * strings as the amortization listing.
 */
package app.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

class AssetCardReportOptions extends ReportFrame {
	/**
	 * Package-private because AssetCodeValidator reads it.
	 */
	CodeTextField typeField = new IntegerField(2);
	private CodeTextField typeNameField = new CodeTextField(40);
	/**
	 * Package-private because AssetCodeValidator reads it; created in the constructor because its
	 * width needs the owner's company.
	 */
	CodeTextField codeField;
	private CodeTextField nameField;
	private DateField startDateField;
	private DateField endDateField;
	private ChoiceGroup situationField;
	final AssetCardReport owner;

	AssetCardReportOptions(AssetCardReport parent) {
		super(parent);
		this.owner = parent;
		// The code width follows the company's summary level, which is reachable only once owner
		// is set.
		this.codeField = new IntegerField(this.owner.company.getSummaryLevel());
		this.nameField = new CodeTextField(40);
		this.startDateField = new DateField();
		this.endDateField = new DateField();
		this.situationField = new ChoiceGroup("Situación");
		this.situationField.addItem("En Curso", "FECHAFIN=NULL AND FECHABAJ=NULL");
		this.situationField.addItem("Finalizadas", "FECHAFIN<>NULL AND FECHABAJ=NULL");
		this.situationField.addItem("Bajas en Activo", "FECHABAJ<>NULL");

		Row record = getBindings();
		record.addColumn("TIPO", this.typeField);
		record.addColumn("CODIGO", this.codeField);
		record.addColumn("FECHAINI", this.startDateField);
		record.addColumn("FECHAFIN", this.endDateField);
		record.addColumn("SITUACION", this.situationField);
		// The validator's result is shown for the code field; it fails when a code is entered
		// while the type is empty.
		this.showResultFor(this.codeField, new AssetCodeValidator(this, this, parent));
		this.addUniqueKey(this.typeField, this.typeNameField, "AMORTIP", "Tipo de Amortización");
		// Kept apart from the bindings so that NOMBRE is filled for display without becoming a
		// report option.
		Row amortizationRow = new Row();
		amortizationRow.addColumn("TIPO", this.typeField);
		amortizationRow.addColumn("CODIGO", this.codeField);
		amortizationRow.addColumn("NOMBRE", this.nameField);
		this.addForeignKeyWithCheck("TIPO,CODIGO", amortizationRow, "AMORTIZ", "Amortización");
		this.showWarning("CODIGO", amortizationRow, "AMORTIZ");

		GridFormPanel leftPanel = new GridFormPanel();
		leftPanel.setBorder(new LabeledBorder());
		leftPanel.addLabeledPair("Tipo:", this.typeField, this.typeNameField);
		leftPanel.addLabeledPair("Código:", this.codeField, this.nameField);

		GridFormPanel datePanel = new GridFormPanel();
		datePanel.setBorder(new LabeledBorder("Fecha de Adquisición"));
		datePanel.addVerticalSpace(2);
		datePanel.addLabeledField("Inicio:", this.startDateField);
		datePanel.addLabeledField(" Fin:", this.endDateField);

		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.add(datePanel, "West");
		centerPanel.add(this.situationField, "Center");

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(leftPanel, "North");
		mainPanel.add(centerPanel, "Center");
		this.getContentPane().add(mainPanel);
	}
}
