/*
 * Builds the consumption report's parameter form and binds each field by column name into the rows
 * the report reads. Two listeners keep the dependent fields consistent: the contact type listener
 * enables fields and swaps the serie pairs, and the liquidation listener presets the consumption
 * range and cash mode. The constructor's order matters. initOptions and bindFields run before
 * layoutPanel, and layoutPanel records the slot positions the contact type listener needs.
 */
package app.ui;

import java.awt.Container;
import java.sql.SQLException;

import lib.util.ValueEquality;

/**
 * Consumption parameters dialog. The repercutido and soportado serie fields share one slot in the
 * form, and ConsumptionContactTypeListener swaps them by contact type.
 */
class ConsumptionParamsDialog extends ReportFrame {
	private DateField fromDate = new DateField();
	private DateField toDate = new DateField();
	ChoiceGroup contactType = new ChoiceGroup(false);
	CodeTextField contactCode, contactName;
	CodeTextField serieRep, serieRepName, serieSop, serieSopName;
	private DateField docFromDate = new DateField();
	private DateField docToDate = new DateField();
	DecimalField consumptionFrom = new DecimalField(9, 2);
	DecimalField consumptionTo = new DecimalField(9, 2);
	ChoiceGroup liquidation = new ChoiceGroup(false);
	ChoiceGroup cashMode = new ChoiceGroup(false);
	private BoundCheckBox detailInvoices = new BoundCheckBox("Detallar facturas");
	private BoundCheckBox includeSelection = new BoundCheckBox(
		"Incluir Selección en Listado");

	/**
	 * Set once by layoutPanel; the contact type listener removes and re-adds components at these
	 * positions.
	 */
	Container serieRepParent, serieSopParent;
	int serieRepIndex, serieSopIndex;
	TabbedPanel tabs = new TabbedPanel();
	final ConsumptionReport owner;

	ConsumptionParamsDialog(ConsumptionReport owner) {
		super(owner);
		this.owner = owner;
		// The contact code is an IntegerField whose size comes from the report's summary level.
		contactCode = new IntegerField(owner.params.getSummaryLevel());
		contactName = new CodeTextField(40);
		serieRep = new CodeTextField(2);
		serieRepName = new CodeTextField(30);
		serieSop = new CodeTextField(2);
		serieSopName = new CodeTextField(30);

		setResizable(true);

		initOptions();
		bindFields();
		layoutPanel();
	}

	private void initOptions() {
		contactType.addItem("Cliente", "C");
		contactType.addItem("Proveedor", "P");
		contactType.addItem("Acreedor", "A");
		// The C, P and A values are the only ones the listener and both serie holders accept; any
		// other value raises AssertionError.
		contactType.addChangeListener(new ConsumptionContactTypeListener(this));

		liquidation.add("No", null);
		liquidation.addItem("Modelo 347", 347);
		liquidation.addItem("Modelo 349", 349);
		liquidation.addChangeListener(new LiquidationListener(this));

		cashMode.add("Sin Efectivo", null);
		cashMode.addItem("Según Forma de Pago", "F");
		cashMode.addItem("Según Cobros", "C");
		// Cash mode starts disabled, and only the liquidation listener enables it, for Modelo 347.
		cashMode.setEnabled(false);

		// These fields stay disabled until ConsumptionContactTypeListener sees a contact type.
		tabs.setEnabled(false);
		contactCode.setEnabled(false);
		serieRep.setEnabled(false);
		serieSop.setEnabled(false);
	}

	private void bindFields() {
		final SerieRepValueSource serieRepValue =
			new SerieRepValueSource(this);
		final SerieNameValueSource serieNameValue =
			new SerieNameValueSource(this);

		// SERIE and SERIE_NOM are bound to holders rather than fields, so the value read depends
		// on which contact type is chosen.
		Row params = getBindings();
		params.addColumn("FECHAINI", fromDate);
		params.addColumn("FECHAFIN", toDate);
		params.addColumn("CONTIP", contactType);
		params.addColumn("CONCOD", contactCode);
		params.addColumn("CONNOM", contactName);
		params.addColumn("SERIE", serieRepValue);
		params.addColumn("SERIE_NOM", serieNameValue);
		params.addColumn("FECHADOCINI", docFromDate);
		params.addColumn("FECHADOCFIN", docToDate);
		params.addColumn("CONSUMOINI", consumptionFrom);
		params.addColumn("CONSUMOFIN", consumptionTo);
		params.addColumn("LIQUIDACION", liquidation);
		params.addColumn("EFECTIVO", cashMode);
		params.addColumn("FACTURAS", detailInvoices);
		params.addColumn("SELECCION", includeSelection);

		// A separate row maps the same contact fields to the CONTACTOS column names, for the code
		// lookup and its error option.
		Row otherParams = new Row();
		otherParams.addColumn("TIPO", contactType);
		otherParams.addColumn("CODIGO", contactCode);
		otherParams.addColumn("NOMBREF", contactName);

		showErrorWithOption("TIPO,CODIGO", otherParams, "CONTACTOS", "Sujeto Pasivo");
		addField("CODIGO", otherParams, "ContactosPorTipo", true);

		// Each serie code is checked against its own table, IVASREP or IVASSOP, and fills its own
		// name field.
		addUniqueKey(serieRep, serieRepName, "IVASREP",
			"Serie de IVA Repercutido");
		addUniqueKey(serieSop, serieSopName, "IVASSOP",
			"Serie de IVA Soportado");

		VatBookReport.setYearRange(this, fromDate, toDate);
	}

	private void layoutPanel() {
		GridFormPanel form = new GridFormPanel();
		form.setBorder(new LabeledBorder());

		form.addLabeledText("Fecha Registro Inicio:", fromDate, " Fin:");
		form.addComponent(toDate);
		form.addVerticalSpace(4);
		form.addLabeledRow("Tipo de Sujeto:", contactType);
		form.addLabeledPair("Sujeto Pasivo:", contactCode, contactName);
		form.addVerticalSpace(4);
		form.addLabeledPair("Serie:", serieRep, serieRepName);
		form.addLabeledText("Fecha Documento Inicio:", docFromDate, " Fin:");
		form.addComponent(docToDate);
		form.addLabeledText("Consumo Inicio:", consumptionFrom, " Fin:");
		form.addComponent(consumptionTo);
		form.addVerticalSpace(4);
		form.addLabeledRow("Simular Liquidación:", liquidation);
		form.addLabeledRow("Efectivo:", cashMode);
		form.addLabeledRow("", detailInvoices);
		form.addLabeledRow("", includeSelection);
		form.addVerticalSpace(4);
		form.addLabeledRow("Destino:", owner.buildDestinationChooser(true));

		tabs.addTab("Selección", form);
		tabs.addTab("Clasificación Sujetos", owner.clientTypes);
		getContentPane().add(tabs);

		// Guardamos referencias a componentes que deben alternar columnas.
		serieSop.setBorder(serieRep.getBorder());
		serieSopName.setBorder(serieRepName.getBorder());

		// The position is found by identity after layout. ConsumptionContactTypeListener removes and
		// re-adds at this index.
		serieRepParent = serieRep.getParent();
		// -1 marks "not found"; the loops search by identity among the parent's children.
		serieRepIndex = -1;
		Container parent = serieRepParent;
		for (int i = 0, count = parent.getComponentCount(); i < count; ++i) {
			if (parent.getComponent(i) == serieRep) {
				serieRepIndex = i;
				break;
			}
		}
		serieSopParent = serieRepName.getParent();
		serieSopIndex = -1;
		parent = serieSopParent;
		for (int i = 0, count = parent.getComponentCount(); i < count; ++i) {
			if (parent.getComponent(i) == serieRepName) {
				serieSopIndex = i;
				break;
			}
		}

		// Both slots must be found, or the later swaps would remove the wrong component.
		if (serieRepIndex == -1
		||  serieSopIndex == -1) {
			throw new AssertionError();
		}
	}

	@Override
	public void clearForm() throws SQLException {
		super.clearForm();

		// The client type selection is cleared every time the form is cleared.
		owner.clientTypes.clear();
	}

	@Override
	public void load() throws SQLException {
		// Landscape only for Modelo 347 (setLandscape takes the portrait flag). equalValues is used
		// because liquidation holds an Integer or null.
		owner.setLandscape(!ValueEquality.equalValues(347, liquidation.get()));
		super.load();
	}
}
