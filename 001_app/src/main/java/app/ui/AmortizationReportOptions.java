/*
 * Options form for the amortization listing. Each field is bound by name into the bindings row
 * that the report and its pages later read. The situation choice stores a condition string as its
 * value, and the page and title supplier compare that string. Type and method codes are looked up
 * in AMORTIP and AMORTIZ's sibling table AMORMET, with their names shown beside them. The title,
 * report date, start page and margin get defaults. A change of situation makes the listener
 * restore the title from its supplier, so the default title follows the choice.
 */
package app.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import lib.util.SimpleHolder;
import lib.util.XDate;

class AmortizationReportOptions extends ReportFrame {
	/**
	 * Package-private because ReportOptionsListener restores this field whenever the situation
	 * changes.
	 */
	CodeTextField titleField = new CodeTextField(40);
	private DateField dateField = new DateField();
	private IntegerField startPageField = new IntegerField(5);
	private IntegerField marginField = new IntegerField(3);
	private CodeTextField typeField = new IntegerField(2);
	private CodeTextField typeNameField = new CodeTextField(40);
	private CodeTextField methodField = new IntegerField(1);
	private CodeTextField methodNameField = new CodeTextField(40);
	private DateField startDateField = new DateField();
	private DateField endDateField = new DateField();
	/**
	 * Package-private because ReportTitleSupplier reads its current value to choose the default
	 * title.
	 */
	ChoiceGroup situationField = new ChoiceGroup("Situación");
	private SimpleHolder titleSupplier = new ReportTitleSupplier(this);
	final AmortizationReport owner;

	AmortizationReportOptions(AmortizationReport parent) {
		super(parent);
		this.owner = parent;
		// Each item's value is a condition string passed on as the fifth procedure argument. The
		// third item's text is also compared literally by the page and the title supplier, so
		// editing it changes both the columns shown and the default title.
		this.situationField.addItem("En Curso", "FECHAFIN=NULL AND FECHABAJ=NULL");
		this.situationField.addItem("Finalizadas", "FECHAFIN<>NULL AND FECHABAJ=NULL");
		this.situationField.addItem("Bajas en Activo",
			"FECHABAJ<>NULL");
		// The listener is attached after the items exist, so it only reacts to user changes of the
		// selection.
		this.situationField.addChangeListener(new ReportOptionsListener(this, parent));
		Row record = getBindings();
		record.addColumn("TIPO", this.typeField);
		record.addColumn("METODO", this.methodField);
		record.addColumn("FECHAINI", this.startDateField);
		record.addColumn("FECHAFIN", this.endDateField);
		record.addColumn("SITUACION", this.situationField);
		record.addColumn("TITULO", this.titleField);
		record.addColumn("FECHAINF", this.dateField);
		record.addColumn("PAGINI", this.startPageField);
		record.addColumn("MARGENIZQ", this.marginField);
		this.addUniqueKey(this.typeField, this.typeNameField, "AMORTIP",
			"Tipo de Amortización");
		this.addUniqueKey(this.methodField, this.methodNameField, "AMORMET",
			"Método de Amortización");
		// The default is the supplier rather than a fixed string, so each restore re-evaluates the
		// current situation.
		this.addDefault(this.titleField, this.titleSupplier);
		this.addDefault(this.dateField, new XDate());
		this.addDefault(this.startPageField, Integer.valueOf(1));
		this.addDefault(this.marginField, Integer.valueOf(parent.company
				.getSelectedPeriod()));

		GridFormPanel leftPanel = new GridFormPanel();
		leftPanel.setBorder(new LabeledBorder());
		leftPanel.addLabeledPair("Tipo:", this.typeField, this.typeNameField);
		leftPanel.addLabeledPair("Método:", this.methodField, this.methodNameField);

		GridFormPanel datePanel = new GridFormPanel();
		datePanel.setBorder(new LabeledBorder("Fecha de Adquisición"));
		datePanel.addVerticalSpace(2);
		datePanel.addLabeledField("Inicio:", this.startDateField);
		datePanel.addLabeledField(" Fin:", this.endDateField);

		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.add(datePanel, "West");
		centerPanel.add(this.situationField, "Center");

		GridFormPanel bottomPanel = new GridFormPanel();
		bottomPanel.setBorder(new LabeledBorder("Opciones Página"));
		bottomPanel.addLabeledRow("Título:", this.titleField);
		bottomPanel.addLabeledText("Fecha:", this.dateField, "  Página Inicio:");
		bottomPanel.addComponent(this.startPageField);
		bottomPanel.addLabeledText("Margen:", this.marginField,
			"milímetros a la izquierda");

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(leftPanel, "North");
		mainPanel.add(centerPanel, "Center");
		mainPanel.add(bottomPanel, "South");
		this.getContentPane().add(mainPanel);
	}
}
