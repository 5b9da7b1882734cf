/*
 * Two-step dialog for picking and realizing client collections. On the Selección tab the criteria
 * fields are bound to the bindings row, and accepting there (onLoad) turns them into a condition
 * on COBROS, positions the browse table and switches to Realización. On that tab a cursor listener
 * fills the read-only summary fields and a refresh listener is registered for the total. Accepting
 * on Realización with rows selected opens a reused RealizationDialog, which reads the same table's
 * selections. lastCriteria holds a copy of the bindings, so the table is rebuilt only when the
 * criteria change.
 */
package app.ui;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import lib.util.UnwrappingHolder;

/****************************************************************
**
** Ventana de selección y realización de cobros
**
*****************/

class CollectionPanel extends DbActionDialog {
	/**
	 * Copy of the bindings taken at the end of each applySelection; buildTable and applySelection
	 * compare the current bindings with it to skip rebuilding. It is null until the first apply.
	 */
	private Row lastCriteria;

	/**
	 * Index 0 is Selección and index 1 is Realización; onLoad, canClose and showMenu all branch on
	 * this index.
	 */
	private TabbedPanel tabs = new TabbedPanel();
	private GridFormPanel totalsPanel = new GridFormPanel();

	private CodeTextField clientField,
		clientNameField,
		paymentFormField,
		paymentFormNameField,
		startDateField,
		endDateField;
	/**
	 * Package-visible because ClientSelectionListener clears and enables these fields.
	 */
	CodeTextField managementCodeField,
		managementNameField;
	private BoundCheckBox	giroOption,
		receiptOption,
		repositionOption,
		promissoryOption,
		cashOption;
	/**
	 * Holds the codes "#" (Caja), "B", "R" and "A"; applySelection treats "#" as rows with no
	 * GESTIPO.
	 */
	ChoiceGroup managementTypeCombo;

	private DecimalField totalField;
	/**
	 * Replaced by buildTable whenever the criteria change; RealizationDialog reads its selections
	 * and resetRealization reloads it.
	 */
	BrowsePanel collectionsTable;

	private CodeTextField paymentFormCodeField, paymentFormNameDisplay;
	CodeTextField managementTypeLabel;
	private CodeTextField managementCodeDisplay, managementNameDisplay;

	/**
	 * Created on the first accept from the Realización tab, then reused.
	 */
	private RealizationDialog realizationDialog;

	//----

	final ClientPaymentsDialog owner;

	CollectionPanel(ClientPaymentsDialog owner) {
		super(owner);

		this.owner = owner;

		// Campos de entrada de datos
		{
			// Client and management code widths follow the company summary level.
			clientField = new IntegerField(owner.empresa.getSummaryLevel());
			clientNameField = new CodeTextField(40);

			paymentFormField = new IntegerField(2);
			paymentFormNameField = new CodeTextField(30);

			startDateField = new DateField();
			endDateField = new DateField();

			managementCodeField = new IntegerField(owner.empresa.getSummaryLevel());
			managementNameField = new CodeTextField(40);

			giroOption = new BoundCheckBox("Giro");
			receiptOption = new BoundCheckBox("Recibo");
			repositionOption = new BoundCheckBox("Reposición");
			promissoryOption = new BoundCheckBox("Pagaré");
			cashOption = new BoundCheckBox("Contado");

			managementTypeCombo = new ChoiceGroup(false);
		}
		// Campo del resumen
		totalField = new DecimalField(9, 2);
		// Campos del resumen
		{
			paymentFormCodeField = new IntegerField(2);
			paymentFormNameDisplay = new CodeTextField(30);

			managementCodeDisplay = new IntegerField(owner.empresa.getSummaryLevel());
			managementNameDisplay = new CodeTextField(20 + 13);
		}

		setResizable(true);

		// Order matters: syncBorder creates managementTypeLabel and applyLinks binds the fields
		// before clickAcceptButton lays them out and builds the table.
		// Multi-step: accept moves on (onLoad), closing steps back (canClose), the toolbar menu
		// button (confirm) opens the current collection (showMenu).
		setConfirmEnabled(true);
		syncBorder();
		applyLinks();
		buildLayout();
		try {
			if (false)
				throw (SQLException) null;
			// Sets the defaults, as the sibling step dialogs do; load() would run the accept step.
			clearToDefaults();
		} catch (SQLException e) { printError(e); }
	}

	private void syncBorder() {
		managementTypeCombo.addItem("Caja", "#");
		managementTypeCombo.addItem("Banco", "B");
		managementTypeCombo.addItem("Cobrador", "R");
		managementTypeCombo.addItem("Reembolso", "A");
		// The code field starts disabled; the listener enables it only once a type other than the
		// first (Caja) is chosen.
		managementTypeCombo.addChangeListener(new ClientSelectionListener(this));
		managementCodeField.setEnabled(false);
		managementTypeLabel = new CollectionPanelManagementTypeLabel(this, 9);

		totalField.setEnabled(false);

		paymentFormCodeField.setEnabled(false);
		paymentFormNameDisplay.setEnabled(false);
		managementTypeLabel.setEnabled(false);
		managementCodeDisplay.setEnabled(false);
		managementNameDisplay.setEnabled(false);

		tabs.setEnabled(false);
	}

	private void applyLinks() {
		Row selectionRow = getBindings();

		// Relación interfaz-registro
		{
			// FPAGT1 to FPAGT5 carry the five type boxes; applySelection reads them by number and
			// ClientPaymentFormLoader may set them.
			selectionRow.addColumn("CLIENTE", clientField);
			selectionRow.addColumn("FORMAPAGO", paymentFormField);
			selectionRow.addColumn("FPAGT1", giroOption);
			selectionRow.addColumn("FPAGT2", receiptOption);
			selectionRow.addColumn("FPAGT3", repositionOption);
			selectionRow.addColumn("FPAGT4", promissoryOption);
			selectionRow.addColumn("FPAGT5", cashOption);
			selectionRow.addColumn("FECHAINI", startDateField);
			selectionRow.addColumn("FECHAFIN", endDateField);

			selectionRow.addColumn("GESTIPO", managementTypeCombo);
			selectionRow.addColumn("GESCODIGO", managementCodeField);
		}
		// Relación interfaz-búsqueda
		{
			Row criteria = new Row();
			// The client lookup fixes TIPO to "C" in CONTACTOS, while the management lookup below
			// takes TIPO from the combo, so a management code is checked against contacts of the
			// chosen type.
			criteria.addColumn("TIPO", new UnwrappingHolder("C"));
			criteria.addColumn("CODIGO", clientField);
			criteria.addColumn("NOMBREF", clientNameField);
			addForeignKeyWithCheck("TIPO,CODIGO", criteria, "CONTACTOS", "Cliente");
			{
				showWarning("CODIGO", criteria, "ContactosPorTipo");
			}

			addUniqueKey(paymentFormField, paymentFormNameField, "FORMASPAGO", "Forma de Pago");

			criteria = new Row();
			criteria.addColumn("TIPO", managementTypeCombo);
			criteria.addColumn("CODIGO", managementCodeField);
			criteria.addColumn("NOMBREF", managementNameField);
			addForeignKeyWithCheck("TIPO,CODIGO", criteria, "CONTACTOS", "Gestión");
			{
				showWarning("CODIGO", criteria, "ContactosPorTipo");
			}
		}
	}

	//----

	void buildTable() {
		int initialRows = 7;

		// With unchanged criteria the existing table is kept as it is; otherwise the new table
		// inherits the current page size instead of the initial 7.
		if (collectionsTable != null) {
			if (getBindings().equals(lastCriteria))
				return;

			initialRows = collectionsTable.getPageSize();
		}

		int indexCount;
		String indexName;
		// The index puts CLIENTE before FECHAVEN only when a client is given, so the seek row
		// built in applySelection (SITUACION, then CLIENTE) matches the index prefix and lands on
		// that client's rows.
		if (clientField.get() == null) {
			indexCount = 1;
			indexName = "SITUACION,FECHAVEN,CLIENTE,CODIGO";
		} else {
			indexCount = 2;
			indexName = "SITUACION,CLIENTE,FECHAVEN,CODIGO";
		}

		collectionsTable = new BrowsePanel(initialRows, getConnection(), "COBROS", "CODIGO", indexCount, true);
		{
			collectionsTable.setMinVisibleRows(6);
			collectionsTable.setAutoAdvance(false);

			// The aliases F and G name the payment-form and management-contact joins; the F.NOMBRE
			// and G.NOMBREF columns use them, and so does the F.TIPO test in applySelection.
			collectionsTable.addField("CLIENTE", "", owner.empresa.getSummaryLevel(), "SITUACION,CLIENTE,FECHAVEN,CODIGO");
			collectionsTable.addFilter("CLIENTE", "CODIGO", "CLIENTES");
			collectionsTable.addColumn("CLIENTES.TIPO");
			collectionsTable.addFilter("CLIENTES.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS");
			collectionsTable.addWideField("CONTACTOS.NOMBREF", "Cliente", 20);
			collectionsTable.addBooleanField("FECHAVEN", "Vencimiento", indexName);
			collectionsTable.addChoiceField("DOCUMENTO", "Documento", 20);
			collectionsTable.addColumn("CAMBIO");
			collectionsTable.addColumn("IMPORTE");
			// Computed column: IMPORTE times CAMBIO rounded HALF_UP to two places, which is why
			// both raw columns are added just above.
			collectionsTable.addRangeLookupField("Importe", 9, 2, new CollectionPanelImporteCalculator(this));
			collectionsTable.addColumn("FORMAPAGO");
			collectionsTable.addFilter("FORMAPAGO", "CODIGO", "FORMASPAGO F");
			collectionsTable.addColumn("F.NOMBRE");
			collectionsTable.addColumn("GESTIPO");
			collectionsTable.addColumn("GESCODIGO");
			collectionsTable.addFilter("GESTIPO,GESCODIGO", "TIPO,CODIGO", "CONTACTOS G");
			collectionsTable.addColumn("G.NOMBREF");

			collectionsTable.buildRows();
		}
		// Listeners are attached only after buildRows; each rebuilt table gets its own.
		collectionsTable.addCursorListener(new SelectionLoader(this));
		collectionsTable.addRefreshListener(new ClientPaymentTotalUpdater(this));
	}

	void buildLayout() {
		// The realization tab is built through buildRealizationPanel, so the table first exists
		// only after this method runs.
		getContentPane().add(tabs);

		GridFormPanel selectionPanel = new GridFormPanel();
		selectionPanel.setBorder(new EmptyBorder(7, 7, 7, 7));
		{
			selectionPanel.addLabeledPair("Cliente:", clientField, clientNameField);
			selectionPanel.addLabeledPair("Forma de Pago:", paymentFormField, paymentFormNameField);

			selectionPanel.addLabeledField("Tipos:", giroOption);
			selectionPanel.addComponent(receiptOption);
			selectionPanel.addComponent(repositionOption);
			selectionPanel.addComponent(promissoryOption);
			selectionPanel.addComponent(cashOption);

			selectionPanel.nextRow();
			selectionPanel.addVerticalSpace(4);

			selectionPanel.addLabeledField("Vencimiento Inicio:", startDateField);
			selectionPanel.addText(" Fin:");
			selectionPanel.addComponent(endDateField);

			selectionPanel.nextRow();
			selectionPanel.addVerticalSpace(4);

			selectionPanel.addLabeledRow("Tipo Gestión:", managementTypeCombo);
			selectionPanel.addLabeledPair("Gestión:", managementCodeField, managementNameField);
		}
		totalsPanel.setBorder(new LabeledBorder());
		{
			totalsPanel.addLabeledField("Forma Pago:", paymentFormCodeField);
			totalsPanel.addComponent(paymentFormNameDisplay);

			totalsPanel.addTextNext(" ");
			totalsPanel.addTextRow("Tot. Realización:");

			totalsPanel.addLabeledField("Gestión:", managementTypeLabel);
			totalsPanel.addComponent(managementCodeDisplay);
			totalsPanel.addComponent(managementNameDisplay);
			totalsPanel.addLabeledField(" ", totalField);
		}

		tabs.addTab("Selección", selectionPanel);
		tabs.addTab("Realización", buildRealizationPanel());
	}

	/**
	 * Builds or keeps the table and blanks the summary fields; applySelection also calls it to
	 * replace tab 1. The shared totalsPanel is re-added each time, and Swing detaches it from the
	 * previous panel.
	 */
	JComponent buildRealizationPanel() {
		buildTable();

		totalField.set(BigDecimal.valueOf(0));
		paymentFormCodeField.set(null);
		paymentFormNameDisplay.set(null);
		managementTypeLabel.set(null);
		managementCodeDisplay.set(null);
		managementNameDisplay.set(null);

		JPanel realizationPanel = new JPanel(new BorderLayout());
		realizationPanel.add(collectionsTable, BorderLayout.CENTER);
		realizationPanel.add(totalsPanel, BorderLayout.SOUTH);
		return realizationPanel;
	}

	//----

	@Override
	public void onLoad() {
		// Tab 0 applies the criteria and moves on; tab 1 opens the realization only when the table
		// of owner.paymentsPanel has selected rows.
		if (tabs.getSelectedIndex() == 0) {
			applySelection();
			tabs.setSelectedIndex(1);
		} else if (tabs.getSelectedIndex() == 1) {
			if (owner.paymentsPanel.collectionsTable.hasSelections()) {
				if (realizationDialog == null)
					realizationDialog = new RealizationDialog(owner);
				realizationDialog.showCentered();
			}
		} else
			throw new AssertionError();
	}

	@Override
	public boolean canClose() {
		// Closing is refused while on Realización; focus returns to the client field instead.
		if (tabs.getSelectedIndex() == 0)
			return true;
		else if (tabs.getSelectedIndex() == 1) {
			UiHelper.requestFocusLater(clientField);
			return false;
		} else
			throw new AssertionError();
	}

	void applySelection() {
		Row selectionRow = getBindings();

		// With unchanged criteria the condition is left as it is and only the positioning below
		// runs.
		if (!selectionRow.equals(lastCriteria)) {
			// Refrescar tabla
			tabs.setComponentAt(1, buildRealizationPanel());

			// Condiciones de selección
			StringBuilder orderByClause = new StringBuilder();

			// The base condition keeps only rows with a negative IMPORTE and SITUACION '0'; each
			// later part is appended with AND.
			orderByClause.append("IMPORTE<0 AND SITUACION='0' ");

			// A specific payment form overrides the type boxes entirely.
			if (paymentFormField.get() != null)
				orderByClause.append(" AND FORMAPAGO=" + paymentFormField.get());
			else {
				ArrayList paymentTypeIds = new ArrayList();

				for (int i = 1; i <= 5; i++)
					if (selectionRow.getBooleanByName("FPAGT" + i))
						paymentTypeIds.add(i);
				// With no box ticked, the loader fills paymentTypeIds from FORMASPAGOT and ticks
				// the matching boxes in the selection row.
				if (paymentTypeIds.isEmpty())
					try {
						if (false)
							throw (SQLException) null;
						new ClientPaymentFormLoader(this, this, selectionRow, paymentTypeIds).execute();
					} catch (SQLException e) { printError(e); }

				// Example: with boxes 1 and 3 ticked this appends "AND (F.TIPO=1 OR F.TIPO=3)";
				// the base text already ends with a space.
				if (paymentTypeIds.size() > 0) {
					orderByClause.append("AND (F.TIPO=" +  paymentTypeIds.get(0));
					for (int i = 1; i < paymentTypeIds.size(); i++)
						orderByClause.append(" OR F.TIPO=" + paymentTypeIds.get(i));
					orderByClause.append(")");
				}
			}

			// Both date bounds are inclusive and optional.
			if (startDateField.get() != null)
				orderByClause.append(" AND FECHAVEN>='" + startDateField.get() + "'");
			if (endDateField.get() != null)
				orderByClause.append(" AND FECHAVEN<='" + endDateField.get() + "'");

			// "#" (Caja) filters on GESTIPO IS NULL and ignores any code; for example, Banco with
			// code 7 appends " AND GESTIPO='B' AND GESCODIGO=7".
			if (managementTypeCombo.get() != null) {
				if (managementTypeCombo.get().equals("#"))
					orderByClause.append(" AND GESTIPO IS NULL");
				else {
					orderByClause.append(" AND GESTIPO='");
					orderByClause.append(managementTypeCombo.get());
					orderByClause.append("'");

					if (managementCodeField.get() != null) {
						orderByClause.append(" AND GESCODIGO=");
						orderByClause.append(managementCodeField.get());
					}
				}
			}

			// Aplicar condiciones de selección
			collectionsTable.setOrderClause(orderByClause.toString());
		}

		// Criterio de posicionamiento
		Row seekRow = new Row();
		// SITUACION '0', plus CLIENTE when given, matches the index chosen in buildTable.
		seekRow.addColumn("SITUACION");
		if (clientField.get() != null) {
			seekRow.addColumn("CLIENTE");
			seekRow.setValueByName("CLIENTE", clientField.get());
		}
		seekRow.setValueByName("SITUACION", "0");

		// Valores por defecto
		totalField.setDecimal(BigDecimal.valueOf(0));

		// Posicionar
		collectionsTable.sortByColumn("CLIENTE", seekRow);

		// Stored after ClientPaymentFormLoader may have ticked the type boxes, so the next comparison
		// sees the same row.
		lastCriteria = new Row(getBindings());

		// Runs on every apply, including the unchanged case, so the table gets focus after the tab
		// switch.
		collectionsTable.focusCurrentCell();
	}

	/**
	 * Returns early when there is no current row. GESTIPO goes through managementTypeLabel, which
	 * shows a type name instead of the code.
	 */
	final void showCurrentRow() {
		Row updateSet = collectionsTable.copyCurrentRow();
		if (updateSet == null)
			return;

		// Datos del REGISTRO
		paymentFormCodeField.set(updateSet.getValueByName("FORMAPAGO"));
		paymentFormNameDisplay.set(updateSet.getValueByName("F.NOMBRE"));

		managementTypeLabel.set(updateSet.getValueByName("GESTIPO"));
		managementCodeDisplay.set(updateSet.getValueByName("GESCODIGO"));
		managementNameDisplay.set(updateSet.getValueByName("G.NOMBREF"));
	}

	/**
	 * Each selected row's IMPORTE times CAMBIO is rounded to two places before it is added, as in
	 * the computed column; for example, two rows of -1.005 at rate 1 give -1.01 each, so -2.02,
	 * where rounding the raw sum would give -2.01.
	 */
	final void updateTotal() {
		BigDecimal total = BigDecimal.valueOf(0);

		for (Row updateSet : (ArrayList<Row>) collectionsTable.getSelections()) {
			BigDecimal rate = updateSet.getDecimal("CAMBIO");
			total = total.add(updateSet.getDecimal("IMPORTE").multiply(rate).setScale(2, RoundingMode.HALF_UP));
		}
		totalField.set(total);
	}

	//----

	@Override
	public void showMenu() {
		// Only on the Realización tab with a current row; it opens the COBROS form on a copy of
		// that row.
		if (tabs.getSelectedIndex() == 1) {
			Row updateSet = collectionsTable.copyCurrentRow();
			if (updateSet != null)
				getApp().runForm("COBROS", updateSet);
		}
	}

	/**
	 * Called from RealizationDialog.init; zeroes the total and reloads the table.
	 */
	final void resetRealization() {
		totalField.setDecimal(AppConstants.CERO);

		collectionsTable.reload();
	}
}
