/*
 * Two-tab dialog for choosing COBROS rows to remit. The Selección tab binds the filter fields.
 * load on that tab calls applySelection, which turns them into a condition string for a freshly
 * built grid, and then switches to tab 1. Cursor moves on the grid refresh the summary fields, and
 * grid refreshes recompute owner.total and owner.date. From tab 1, load (selected rows) or the
 * menu's all-rows option stores the rows to remit in owner.result and opens one lazily created
 * RemittanceGenerationDialog. lastSelection holds the filter last applied, so an unchanged filter
 * keeps the current grid.
 */
package app.ui;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lib.util.SimpleHolder;
import lib.util.UnwrappingHolder;
import lib.util.XArray;
import lib.util.XDate;

class RemittancePanel extends DbActionDialog {
	/**
	 * Copy of the bindings taken at the end of applySelection. buildTable and applySelection
	 * compare it with getBindings() to decide whether to rebuild. It is null before the first
	 * selection.
	 */
	private Row lastSelection;
	private TabbedPanel tabs = new TabbedPanel();
	private FormPanel summaryPanel = new FormPanel();

	CodeTextField customerField;
	private CodeTextField customerNameField;

	private CodeTextField paymentFormField;
	private CodeTextField paymentFormNameField;

	private CodeTextField dueFromField;
	private CodeTextField dueToField;

	CodeTextField managementCodeField;
	CodeTextField managementNameField;

	private BoundCheckBox giroCheck;
	private BoundCheckBox receiptCheck;
	private BoundCheckBox replacementCheck;
	private BoundCheckBox promissoryCheck;
	private BoundCheckBox cashCheck;

	private ChoiceGroup statusCombo;
	ChoiceGroup managementTypeCombo;

//------------------------------------------------
	SimpleHolder currencyField;
	/**
	 * buildTable replaces this object instead of reusing it, so other classes must read the field
	 * each time rather than keep a reference. PaymentSplitDialog reaches it through owner.panel.
	 */
	BrowsePanel collectionsTable;
	DecimalField totalField; //!disabled

	private CodeTextField paymentFormSummary;
	private CodeTextField paymentFormNameSummary;
	/**
	 * Assigned in syncBorder as a RemittanceManagementTypeField, not in the constructor, so it
	 * exists before buildLayout sets it.
	 */
	CodeTextField managementTypeSummary;

	private CodeTextField managementCodeSummary;
	private CodeTextField managementNameSummary;

//------------------------------------------------
	private OptionDialog menuDialog;
	/**
	 * The split and generation dialogs, like the menu, are created on first use and reused
	 * afterwards.
	 */
	private PaymentSplitDialog splitDialog;
	private RemittanceGenerationDialog remittanceDialog;

//------------------------------------------------
	final RemesaDialog owner;

	RemittancePanel(RemesaDialog owner) {
		super(owner);
		this.owner = owner;
//selección
		customerField = new IntegerField(this.owner.remesa.getSummaryLevel());
		// The customer and management code widths follow the remesa summary level.
		customerNameField = new CodeTextField(40);
		paymentFormField = new IntegerField(2);
		paymentFormNameField = new CodeTextField(30);
		dueFromField = new DateField();
		dueToField = new DateField();
		managementCodeField = new IntegerField(this.owner.remesa.getSummaryLevel());
		managementNameField = new CodeTextField(40);
		giroCheck = new BoundCheckBox("Giro");
		receiptCheck = new BoundCheckBox("Recibo");
		replacementCheck = new BoundCheckBox("Reposición");
		promissoryCheck = new BoundCheckBox("Pagaré");
		cashCheck = new BoundCheckBox("Contado");
		statusCombo = new ChoiceGroup(false);
		managementTypeCombo = new ChoiceGroup(false);
//realización
		currencyField = new SimpleHolder();
		totalField = new DecimalField(9, 2);
		paymentFormSummary = new IntegerField(2);
		paymentFormNameSummary = new CodeTextField(30);
		managementCodeSummary = new IntegerField(this.owner.remesa.getSummaryLevel());
		managementNameSummary = new CodeTextField(33);

		setResizable(true);
		// The toolbar menu button (confirm) runs showMenu.
		setConfirmEnabled(true);

		// syncBorder must run before buildLayout, because buildRealizationPanel calls set on
		// managementTypeSummary, which syncBorder creates.
		syncBorder();
		applyLinks();
		buildLayout();
		try {
			// A failure in calculate is only printed, so the dialog is still built and usable.
			calculate();
		} catch (SQLException ex) {
			printError(ex);
		}
	}

	/**
	 * The "P"/"I" codes are the values commitTransaction tests. "Caja" must stay the first type
	 * item, because RemittanceManagementTypeListener treats index 0 as having no management code.
	 */
	private void syncBorder() {
		statusCombo.addItem("Pendientes", "P");
		statusCombo.addItem("Impagados", "I");

		managementTypeCombo.addItem("Caja", "#");
		managementTypeCombo.addItem("Banco", "B");
		managementTypeCombo.addItem("Cobrador", "R");
		managementTypeCombo.addItem("Reembolso", "A");
		managementTypeCombo.addChangeListener(new RemittanceManagementTypeListener(this));

		// The code field stays disabled until the listener sees a type other than the first one.
		managementCodeField.setEnabled(false);
		// Width 9 fits the longest label the field's set writes.
		managementTypeSummary = new RemittanceManagementTypeField(this, 9);
		
		totalField.setEnabled(false);
		paymentFormSummary.setEnabled(false);
		paymentFormNameSummary.setEnabled(false);
		managementTypeSummary.setEnabled(false);
		managementCodeSummary.setEnabled(false);
		managementNameSummary.setEnabled(false);
		tabs.setEnabled(false);
	}

	private void applyLinks() {
		// These binding names are the columns applySelection reads back, such as FPAGT1 to FPAGT5.
		// lastSelection copies the whole row to detect changes.
		Row r = getBindings();
		r.addColumn("CLIENTE",customerField);
		r.addColumn("FORMAPAGO",paymentFormField);
		r.addColumn("FPAGT1",giroCheck);
		r.addColumn("FPAGT2",receiptCheck);
		r.addColumn("FPAGT3",replacementCheck);
		r.addColumn("FPAGT4",promissoryCheck);
		r.addColumn("FPAGT5",cashCheck);
		r.addColumn("SITUACION",statusCombo);
		r.addColumn("FECHAINI",dueFromField);
		r.addColumn("FECHAFIN",dueToField);
		r.addColumn("GESTIPO",managementTypeCombo);
		r.addColumn("GESCODIGO",managementCodeField);
//foreign keys
		Row data = new Row();
		// A constant "C" fixes TIPO, so the CONTACTOS lookup matches the code only among type C
		// contacts.
		data.addColumn("TIPO",new UnwrappingHolder("C"));
		data.addColumn("CODIGO",customerField);
		data.addColumn("NOMBREF",customerNameField);
		showErrorWithOption("TIPO,CODIGO",data,"CONTACTOS","Cliente");
		showWarning("CODIGO",data,"ContactosPorTipo");
//currency code
		data = new Row();
		data.addColumn("CODIGO",customerField);
		// The customer's MONEDA lands in currencyField, which CurrencyValidator tests when the
		// customer field is validated.
		data.addColumn("MONEDA",currencyField);
		showError("CODIGO",data,"CLIENTES");
		addUniqueKey(paymentFormField,paymentFormNameField,"FORMASPAGO","Forma de Pago");
//management type & code
		data = new Row();
		// Here TIPO is taken from the combo, so the management contact lookup follows the chosen
		// type.
		data.addColumn("TIPO",managementTypeCombo);
		data.addColumn("CODIGO",managementCodeField);
		data.addColumn("NOMBREF",managementNameField);
		showErrorWithOption("TIPO,CODIGO",data,"CONTACTOS","Gestión");
		showWarning("CODIGO",data,"ContactosPorTipo");
//validate customer currency
		showResultFor(customerField,new CurrencyValidator(this,this));
	}

	/**
	 * The grid is rebuilt only when the filter differs from lastSelection. The first build uses a
	 * page size of 7, and later builds keep the current page size. Without a customer, the key
	 * order starts SITUACION,FECHAVEN; with one, it starts SITUACION,CLIENTE. This matches the
	 * ORDER BY that showMenu appends.
	 */
	void buildTable() {
		// The first build has no grid to take a page size from, so it starts at 7 visible rows.
		int buff = 7;
		if (collectionsTable != null) {
			if (getBindings().equals(lastSelection)) return;
			buff = collectionsTable.getPageSize();
		}
//collectionsTable
		int count;
		String filter;
		if (customerField.get() == null) {
			count = 1; filter = "SITUACION,FECHAVEN,CLIENTE,CODIGO";
		} else {
			count = 2; filter = "SITUACION,CLIENTE,FECHAVEN,CODIGO";
		}
		// Each rebuild creates a new grid over COBROS keyed by CODIGO, which drops any previous
		// selections.
		collectionsTable = new BrowsePanel(buff,getConnection(),"COBROS","CODIGO",count,true);
		collectionsTable.setMinVisibleRows(7);
		collectionsTable.addField("CLIENTE","",this.owner.remesa.getSummaryLevel(),"SITUACION,CLIENTE,FECHAVEN,CODIGO");
		// The joins declared here supply the CLIENTES columns and the F and G aliases.
		// applySelection's F.TIPO and CLIENTES.MONEDA conditions and the names showCurrentRow
		// reads all depend on them.
		collectionsTable.addFilter("CLIENTE","CODIGO","CLIENTES");
		collectionsTable.addColumn("CLIENTES.TIPO");
		collectionsTable.addColumn("CLIENTES.CUEBAN");
		collectionsTable.addFilter("CLIENTES.TIPO,CLIENTE","TIPO,CODIGO","CONTACTOS");
		collectionsTable.addWideField("CONTACTOS.NOMBREF","Cliente",20);
		collectionsTable.addBooleanField("FECHAVEN","Vencimiento",filter);
		collectionsTable.addChoiceField("DOCUMENTO","Documento",20);
		collectionsTable.addRangeField("IMPORTE","Importe",9,2);
		// IMPAGADO and IMPAGASTO are fetched for UnpaidStatusColumn, which derives the
		// one-character "i" column. CLIENTES.CUEBAN feeds the "d" column.
		collectionsTable.addColumn("IMPAGADO");
		collectionsTable.addColumn("IMPAGASTO");
		collectionsTable.addLookupField("i",1,new UnpaidStatusColumn(this));
		collectionsTable.addLookupField("d",1,new BankAccountColumn(this));
		collectionsTable.addColumn("FORMAPAGO");
		collectionsTable.addFilter("FORMAPAGO","CODIGO","FORMASPAGO F");
		collectionsTable.addColumn("F.NOMBRE");
		collectionsTable.addColumn("GESTIPO");
		collectionsTable.addColumn("GESCODIGO");
		collectionsTable.addFilter("GESTIPO,GESCODIGO","TIPO,CODIGO","CONTACTOS G");
		collectionsTable.addColumn("G.NOMBREF");
		collectionsTable.buildRows();
		// The listeners are attached to every new grid, because the old grid and its listeners are
		// discarded.
		collectionsTable.addCursorListener(new SelectionChangeTask(this));
		collectionsTable.addRefreshListener(new TotalsUpdateTask(this));
	}

	void buildLayout() {
		getContentPane().add(tabs);
//SELECCIÓN
		FormPanel sel = new FormPanel();
		sel.setBorder(new EmptyBorder(7,7,21,7));
		sel.addLabeledPair("Cliente:",customerField,customerNameField);
		sel.addLabeledRow("Situación:",statusCombo);
		sel.addVerticalSpace(4);
		sel.addLabeledPair("Forma de Pago:",paymentFormField,paymentFormNameField);
		sel.addLabeledField("Tipos:",giroCheck);
		sel.addComponent(receiptCheck);
		sel.addComponent(replacementCheck);
		sel.addComponent(promissoryCheck);
		sel.addComponent(cashCheck);
		sel.nextRow();
		sel.addVerticalSpace(4);
		sel.addLabeledField("Vencimiento Inicio:",dueFromField);
		sel.addText(" Fin:");
		sel.addComponent(dueToField);
		sel.nextRow();
		sel.addVerticalSpace(4);
		sel.addLabeledRow("Tipo Gestión:",managementTypeCombo);
		sel.addLabeledPair("Gestión:",managementCodeField,managementNameField);
//REALIZACIÓN
		summaryPanel.setBorder(new LabeledBorder());
		// summaryPanel is a single field built once here. Each buildRealizationPanel call places
		// it into a new wrapper.
		summaryPanel.addLabeledField("Forma Pago:",paymentFormSummary);
		summaryPanel.addComponent(paymentFormNameSummary);
		summaryPanel.addTextNext(" ");
		summaryPanel.addTextRow("Tot. Realización:");
		summaryPanel.addLabeledField("Gestión:",managementTypeSummary);
		summaryPanel.addComponent(managementCodeSummary);
		summaryPanel.addComponent(managementNameSummary);
		summaryPanel.addLabeledField(" ",totalField);
		tabs.addTab("Selección",sel);
		// buildRealizationPanel builds the grid, so collectionsTable already exists once the
		// constructor finishes.
		tabs.addTab("Realización",buildRealizationPanel());
	}

	JComponent buildRealizationPanel() {
//checkForeignKeys refreshes collectionsTable!
		buildTable();
		// The summary is blanked because a new grid has no current row shown yet.
		totalField.set(BigDecimal.valueOf(0L));
		paymentFormSummary.set(null);
		paymentFormNameSummary.set(null);
		managementTypeSummary.set(null);
		managementCodeSummary.set(null);
		managementNameSummary.set(null);
		// A fresh wrapper is made on each call. applySelection puts it into tab 1 in place of the
		// old one.
		JPanel out = new JPanel(new BorderLayout());
		out.add(collectionsTable,"Center");
		out.add(summaryPanel,"South");
		return out;
	}

	@Override
	public void load() {
		// Confirm on tab 0 applies the filter and moves to the grid; confirm on tab 1 remits the
		// selected rows. With two tabs, no other index should occur.
		if (tabs.getSelectedIndex() == 0) {
			applySelection();
			tabs.setSelectedIndex(1);
		} else if (tabs.getSelectedIndex() == 1) {
			ArrayList<Row> selection = owner.panel.collectionsTable.getSelections();
			// With no rows selected, confirm does nothing; remitting every matching row goes
			// through showMenu.
			if (selection.size() > 0) {
//generate list
				XArray list = new XArray(selection.size());
				// Collects CODIGO in selection order. For example, selected rows 15 and 22 give a
				// list of 15 and 22.
				for (Row r : selection) {
					list.add(r.getValueByName("CODIGO"));
				};
//show remittance dialog
				if (remittanceDialog == null) {
					remittanceDialog = new RemittanceGenerationDialog(owner);
				}
				// Here owner.result holds an XArray of codes. The "all" option in showMenu
				// stores a condition string instead.
				owner.result = list;
				remittanceDialog.showCentered();
			}
		} else {
			throw new AssertionError();
		}
	}

	@Override
	public boolean canClose() {
		// Only tab 0 may close. On tab 1, close is refused and focus is sent back toward the
		// customer field.
		if (tabs.getSelectedIndex() == 0) {
			return true;
		}
		assert tabs.getSelectedIndex() == 1;
		UiHelper.requestFocusLater(customerField);
		return false;
	}

	void applySelection() {
		// Builds the grid condition only when the filter changed. For example, with no payment
		// form, types 1 and 3 ticked, "Pendientes" and no dates or management type, the result is
		// (F.TIPO=1 OR F.TIPO=3) AND IMPAGADO=NULL AND CLIENTES.MONEDA=1 AND IMPORTE>0.
		Row r = getBindings();
		if (!r.equals(lastSelection)) {
			// The grid is rebuilt first, so setOrderClause below applies to the new
			// collectionsTable.
			tabs.setComponentAt(1,buildRealizationPanel());
			StringBuilder n = new StringBuilder();
			// A payment form code replaces the type boxes entirely; the ticked types are then
			// ignored.
			if (paymentFormField.get() != null) {
				n.append("FORMAPAGO="+paymentFormField.get());
			} else {
				ArrayList types = new ArrayList();
				// Type boxes are numbered 1 to 5, matching the FPAGT binding names and the F.TIPO
				// values.
				for (int j=1; j<=5; j++) {
					if (r.getBooleanByName("FPAGT"+j)) {
						types.add(Integer.valueOf(j));
					}
				}
				// With no type ticked, RemittancePaymentFormLoader ticks every type flagged REMESAS and
				// fills types.
				if (types.isEmpty()) {
					// Errors are printed and do not stop the build. If types is still empty
					// afterwards, the condition falls back to TRUE.
					try {
						new RemittancePaymentFormLoader(this,this,r,types).execute();
					} catch (SQLException ex) {
						printError(ex);
					}
				}
				if (types.size() > 0) {
					n.append("(F.TIPO="+types.get(0));
					for (int j=1; j<types.size(); j++) {
						n.append(" OR F.TIPO="+types.get(j));
					}
					n.append(")");
				} else {
					// TRUE keeps the string valid as a start for the AND clauses that always
					// follow.
					n.append("TRUE");
				}
			}
			// A null status means both pending and unpaid rows; only "P" and "I" are expected
			// values.
			if (statusCombo.get() != null) {
				if (statusCombo.get().equals("P")) {
					n.append(" AND IMPAGADO=NULL");
				} else if (statusCombo.get().equals("I")) {
					n.append(" AND IMPAGADO<>NULL");
				} else {
					throw new AssertionError();
				}
			}
			if (dueFromField.get() != null) {
				n.append(" AND FECHAVEN>='"+dueFromField.get()+"'");
			}
			if (dueToField.get() != null) {
				n.append(" AND FECHAVEN<='"+dueToField.get()+"'");
			}
			// The "#" value (Caja) selects rows with no management type. A management code narrows
			// the rows only when a real type is chosen.
			if (managementTypeCombo.get() != null) {
				if (managementTypeCombo.get().equals("#")) {
					n.append(" AND GESTIPO=NULL");
				} else {
					n.append(" AND GESTIPO='");
					n.append(managementTypeCombo.get());
					n.append("'");
					if (managementCodeField.get() != null) {
						n.append(" AND GESCODIGO=");
						n.append(managementCodeField.get());
					}
				}
			}
//solo clientes en moneda contable (1) e importes positivos
			n.append(" AND CLIENTES.MONEDA=1 AND IMPORTE>0");
			// showMenu appends ORDER BY to this same clause.
			collectionsTable.setOrderClause(n.toString());
		}
//sort new selection
		r = new Row();
		// The sort key positions the grid at SITUACION "0", plus the customer when one is set.
		// This matches the INDEX part that showMenu appends.
		r.addColumn("SITUACION");
		if (customerField.get() != null) {
			r.addColumn("CLIENTE");
			r.setValueByName("CLIENTE",customerField.get());
		}
		r.setValueByName("SITUACION","0");
		// The total restarts at zero for each selection, because the sort and any rebuild leave no
		// rows selected.
		owner.total = BigDecimal.valueOf(0L);
		totalField.setDecimal(owner.total);
		collectionsTable.sortByColumn("CLIENTE",r);
		// Stored after sorting, and also when nothing changed, so the next call compares against
		// the filter now shown.
		lastSelection = new Row(getBindings());
		collectionsTable.focusCurrentCell();
	}

	final void showCurrentRow() {
		// Null when the grid has no current row; the summary then keeps its previous values.
		Row r = collectionsTable.copyCurrentRow();
		if (r == null) return;
		paymentFormSummary.set(r.getValueByName("FORMAPAGO"));
		paymentFormNameSummary.set(r.getValueByName("F.NOMBRE"));
		// This goes through RemittanceManagementTypeField.set, so a label, not the raw code, is
		// shown.
		managementTypeSummary.set(r.getValueByName("GESTIPO"));
		managementCodeSummary.set(r.getValueByName("GESCODIGO"));
		managementNameSummary.set(r.getValueByName("G.NOMBREF"));
	}

	final void updateTotals() {
		// Recomputed from scratch on every grid refresh. The total sums IMPORTE and the date keeps
		// the earliest FECHAVEN. For example, 100.00 due on the 10th and 50.00 due on the 5th give
		// 150.00 and the 5th. With no selection, the total is zero and the date is null.
		owner.total = BigDecimal.valueOf(0L);
		owner.date = null;
		ArrayList<Row> selection = collectionsTable.getSelections();
		for (Row r : selection) {
			XDate d1 = r.getDate("FECHAVEN");
			// A compareTo result above zero means the kept date is later than d1, so d1 replaces
			// it.
			if ((owner.date == null) || (owner.date.compareTo(d1) > 0)) owner.date = d1;
			owner.total = owner.total.add(r.getDecimal("IMPORTE"));
		}
		totalField.set(owner.total);
	}

	@Override
	public void showMenu() throws SQLException {
		// The menu works only on the grid tab and needs a current row; the split and query options
		// act on that row.
		if (tabs.getSelectedIndex() != 1) return;
		Row r = collectionsTable.copyCurrentRow();
		if (r == null) return;
		String k1 = "Fraccionar Cobro";
		String k2 = "Consultar Cobro";
		String k3 = "Realizar Todos los Cobros            ";
		// Options are added once; the labels stay in k1 to k3 so the returned selection can be
		// compared against them.
		if (menuDialog == null) {
			menuDialog = new OptionDialog(getApp(),"Realización de Remesas - Menu");
			menuDialog.addStringOption(k1);
			menuDialog.addStringOption(k2);
			menuDialog.addStringOption(k3);
		}
		Object option = menuDialog.showAndGetSelection();
		if (k1.equals(option)) {
			// Splitting reloads the grid through PaymentSplitDialog.init, so the user is warned
			// when rows are already selected. "No" returns without splitting.
			if (collectionsTable.hasSelections() && !Dialogs.confirm(this,"Realización de Remesas - Fracción","Ha seleccionado cobros para su realización. Si decide fraccionar un cobro, tendrá que repetir la selección.\n\n¿ Desea continuar ?","Sí","No",Dialogs.QUESTION)) return;
			if (splitDialog == null) {
				splitDialog = new PaymentSplitDialog(owner);
			}
			BigDecimal b = r.getDecimal("IMPORTE");
			// The cast requires CODIGO to come back from the grid as an Integer.
			splitDialog.setupSplit((Integer)r.getValueByName("CODIGO"),b);
		} else if (k2.equals(option)) {
			getApp().runForm("COBROS",r);
		} else if (k3.equals(option)) {
			// All-rows mode ignores the selection, so the selection and shown total are cleared
			// first.
			totalField.setDecimal(BigDecimal.valueOf(0L));
			collectionsTable.clearSelections();
			// The stored condition is extended with its ordering. For customer 42, it ends ORDER
			// BY SITUACION,CLIENTE,FECHAVEN INDEX SITUACION='0',CLIENTE=42.
			StringBuilder n = new StringBuilder(collectionsTable.getOrderClause());
			n.append(" ORDER BY ");
			if (customerField.get() == null) {
				n.append("SITUACION,FECHAVEN,CLIENTE INDEX SITUACION='0'");
			} else {
				n.append("SITUACION,CLIENTE,FECHAVEN INDEX SITUACION='0'");
				n.append(",CLIENTE="+customerField.get());
			}
			owner.result = n.toString();
			// Runs before showCentered because the generation dialog displays owner.total, which
			// this loader sets along with owner.date.
			new RemittanceTotalsLoader(this,this).execute();
			if (remittanceDialog == null) {
				remittanceDialog = new RemittanceGenerationDialog(owner);
			}
			remittanceDialog.showCentered();
		}
	}

	@Override
	public void clearToDefaults() throws SQLException {
		// Defaults are applied first, and then every FPAGT box whose type code is flagged REMESAS
		// is ticked.
		super.clearToDefaults();
//set payment form codes
		Row r = getBindings();
		// Same query as RemittancePaymentFormLoader, but this one ticks the boxes only and builds
		// no type list.
		PreparedStatement ps = getConnection().prepareStatement("SELECT CODIGO FROM FORMASPAGOT WHERE REMESAS=TRUE ORDER BY CODIGO");
		try {
			ps.setFetchSize(5);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				r.setValueByName("FPAGT"+rs.getObject(1),Boolean.valueOf(true));
			}
		} finally {
			ps.close();
		}
	}
}
