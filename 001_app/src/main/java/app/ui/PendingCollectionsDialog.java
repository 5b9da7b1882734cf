/*
 * Builds the selection window for the arrears report. The constructor creates every input, then
 * syncBorder fills the management-type choices, applyLinks lays the inputs out in two tabs, and
 * bindFields maps each input to a selection column name and registers lookups and checks. A few
 * fields are package-visible so that ManagementTypeListener, which receives this dialog, and
 * CollectionsDetailValidator can reach them. The column names bound here are the keys the print
 * area later reads from the selection row.
 */
package app.ui;

import java.sql.SQLException;

@SuppressWarnings("serial")
class PendingCollectionsDialog extends ReportFrame
{
	/**
	 * Shared with CollectionsDetailValidator, which reads its destination, and supplies the
	 * clientType tab and the destination chooser.
	 */
	final ArrearsReport report;
	private CodeTextField clientField,clientNameField;
	private CodeTextField dueDateStartField,dueDateEndField;
	private CodeTextField paymentFormField,paymentFormNameField;
	/**
	 * Package-visible, unlike most inputs, so other classes in the package that are handed this
	 * dialog can reach them.
	 */
	CodeTextField managementCodeField,managementNameField;
	private CodeTextField amountStartField,amountEndField;
	ChoiceGroup managementTypeCombo;
	private BoundCheckBox giroCheck,receiptCheck,replacementCheck,
	                 promissoryCheck,cashCheck;
	/**
	 * Read by CollectionsDetailValidator to decide whether submission is allowed.
	 */
	BoundCheckBox detailCheck;
	private BoundCheckBox selectionCheck;

	PendingCollectionsDialog(ArrearsReport report)
	{
		// The fields are created here, before syncBorder, applyLinks and bindFields, because
		// all three use them.
		super(report);
		this.report=report;
		// The client code width comes from the configured summary level, the same width used for
		// the management code.
		clientField=new IntegerField(report.config.getSummaryLevel());
		clientNameField=new CodeTextField(40);
		dueDateStartField=new DateField();
		dueDateEndField=new DateField();
		paymentFormField=new IntegerField(2);
		paymentFormNameField=new CodeTextField(30);
		managementCodeField=new IntegerField(report.config.getSummaryLevel());
		managementNameField=new CodeTextField(40);
		amountStartField=new DecimalField(9,2);
		amountEndField=new DecimalField(9,2);
		managementTypeCombo=new ChoiceGroup(false);
		giroCheck=new BoundCheckBox("Giro");
		receiptCheck=new BoundCheckBox("Recibo");
		replacementCheck=new BoundCheckBox("Reposición");
		promissoryCheck=new BoundCheckBox("Pagaré");
		cashCheck=new BoundCheckBox("Contado");
		detailCheck=new BoundCheckBox("Detallar Cobros");
		selectionCheck=new BoundCheckBox("Incluir Selección en Listado");
		setResizable(true);
		syncBorder();
		applyLinks();
		bindFields();
	}

	private void syncBorder()
	{
		// The codes "#", "B", "R" and "A" are what the print area's summary maps back to names; it
		// throws AssertionError for any other code, so a new item needs a matching case there.
		managementTypeCombo.addItem("Caja","#");
		managementTypeCombo.addItem("Banco","B");
		managementTypeCombo.addItem("Cobrador","R");
		managementTypeCombo.addItem("Reembolso","A");
		managementTypeCombo.addChangeListener(
			new ManagementTypeListener(this));
		// Starts disabled whatever the combo's initial value.
		managementCodeField.setEnabled(false);
	}

	private void applyLinks()
	{
		FormPanel panel;
		TabbedPanel tabs;

		panel=new FormPanel();
		panel.setBorder(new LabeledBorder());
		panel.addLabeledPair("Cliente:",clientField,clientNameField);
		panel.addLabeledText("Vencimiento Inicio:",dueDateStartField,
			" Fin:");
		panel.addComponent(dueDateEndField);
		panel.addVerticalSpace(4);
		panel.addLabeledPair("Forma de Pago:",paymentFormField,
			paymentFormNameField);
		panel.addLabeledRow("Tipos:",giroCheck);
		panel.addComponent(receiptCheck);
		panel.addComponent(replacementCheck);
		panel.addComponent(promissoryCheck);
		panel.addComponent(cashCheck);
		panel.addVerticalSpace(4);
		panel.addLabeledRow("Tipo Gestión:",managementTypeCombo);
		panel.addLabeledPair("Gestión:",managementCodeField,
			managementNameField);
		panel.addVerticalSpace(4);
		panel.addLabeledText("Importe Inicio:",amountStartField,
			" Fin:");
		panel.addComponent(amountEndField);
		panel.addVerticalSpace(4);
		panel.addLabeledRow("",detailCheck);
		panel.addLabeledRow("",selectionCheck);
		panel.addVerticalSpace(4);
		// The value chosen here is what CollectionsDetailValidator compares with "Excel".
		panel.addLabeledRow("Destino:",report.buildDestinationChooser(true));
		tabs=new TabbedPanel();
		tabs.addTab("Selección",panel);
		// The second tab is the report's own clientType component, which clearForm empties.
		tabs.addTab("Clasificación Clientes",report.clientType);
		getContentPane().add(tabs);
	}

	void bindFields()
	{
		Row record;

		// Column names bound to this row become the selection keys, so they must match the names
		// the print area reads, such as DETALLAR and SELECCION.
		record=getBindings();
		record.addColumn("CLIENTE",clientField);
		record.addColumn("FECHAINI",dueDateStartField);
		record.addColumn("FECHAFIN",dueDateEndField);
		record.addColumn("FORMAPAGO",paymentFormField);
		// FPAGT1 to FPAGT5 follow the order Giro, Recibo, Reposición, Pagaré, Contado, which the
		// print area's summary spells out by index.
		record.addColumn("FPAGT1",giroCheck);
		record.addColumn("FPAGT2",receiptCheck);
		record.addColumn("FPAGT3",replacementCheck);
		record.addColumn("FPAGT4",promissoryCheck);
		record.addColumn("FPAGT5",cashCheck);
		record.addColumn("GESTIPO",managementTypeCombo);
		record.addColumn("GESCODIGO",managementCodeField);
		record.addColumn("IMPORTEINI",amountStartField);
		record.addColumn("IMPORTEFIN",amountEndField);
		record.addColumn("DETALLAR",detailCheck);
		// The name fields are bound as well, so the summary can print each name beside its code.
		record.addColumn("CLIENTE_NOM",clientNameField);
		record.addColumn("FORMAPAGO_NOM",paymentFormNameField);
		record.addColumn("GESNOMBRE",managementNameField);
		record.addColumn("SELECCION",selectionCheck);
		ContactFormWindow.addContactsByType(this,clientField,
			clientNameField,"CLIENTES","Cliente");
		addUniqueKey(paymentFormField,paymentFormNameField,
			"FORMASPAGO","Forma de Pago");
		// A separate row, not the bindings, groups type, code and name so that the pair
		// TIPO,CODIGO can be checked as one key in CONTACTOS.
		record=new Row();
		record.addColumn("TIPO",managementTypeCombo);
		record.addColumn("CODIGO",managementCodeField);
		record.addColumn("NOMBREF",managementNameField);
		addForeignKeyWithCheck("TIPO,CODIGO",record,"CONTACTOS","Gestión");
		showWarning("CODIGO",record,"ContactosPorTipo");
		// Ties the detail check box to the validator, which fails when details are requested with
		// an Excel destination.
		showResultFor(detailCheck,new CollectionsDetailValidator(this,this));
	}

	@Override
	public void clearForm() throws SQLException
	{
		// The base form is cleared first; the classification tab is not part of the bindings and
		// needs its own clear.
		super.clearForm();
		// Clears the client classification tab each time the form is cleared.
		report.clientType.clear();
	}
}
