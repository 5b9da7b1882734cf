/*
 * Edits one COBROS collection record inside a CollectionsFrame. The constructor creates the
 * fields. Then initCashierLinks, bindDataFields and initGroupGrid bind them to the record, to
 * linked tables, to checks and to the group grid. The owner must call buildLayout afterwards to
 * place them. Package helpers share the package-private fields: StatusField and StatusLabelUpdater
 * write situationField, while PaymentTypeListener and PaymentValidator use managementType and
 * managementCode. After each load, onAfterLoad enables the Grupo tab for grouped collections and
 * group heads, and showMenu can turn a paid collection back to pending.
 */
package app.ui;

import apl.cont.call.CTES;

import java.awt.BorderLayout;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lib.util.DefaultFallbackHolder;
import lib.util.FallbackHolder;
import lib.util.SimpleHolder;
import lib.util.UnwrappingHolder;
import lib.util.Holder;

class CollectionEditor extends CurrencyEditor {

	// Campos de la ventana:
	private final   CodeTextField clientCode, clientName;
	private final   CodeTextField dueDate, initialDueDate;
	/**
	 * Display-only situation text, written by StatusField on every SITUACION change and by
	 * StatusLabelUpdater for status "2".
	 */
	CodeTextField 	    situationField;
	private final   CodeTextField paymentForm, paymentFormName;
	/**
	 * Package-private so that PaymentTypeListener can clear and disable them and PaymentValidator
	 * can check that a code was entered.
	 */
	CodeTextField 	    managementCode, managementName;
	private final   CodeTextField documentField;
	private final   ForeignAmountField originalAmount;
	private final   DateField documentDate, paymentDate;
	/**
	 * Holds the raw SITUACION code; it is assigned in initCashierLinks rather than in the
	 * constructor body, so it is not final.
	 */
	private SimpleHolder statusField;
	private final   BoundCheckBox receivedCheck;
	/**
	 * Stores null for Caja and B, R or A for the other choices; PaymentTypeListener relies on Caja
	 * being index 0.
	 */
	ChoiceGroup  managementType;
	private final   MultiLineTextPanel observations;
	private final   CodeTextField invoiceYear, invoiceNumber, remittance;
	private final   CodeTextField invoiceSeries;
	/**
	 * Shows the talonary type as a word; created in initCashierLinks.
	 */
	CodeTextField 	    talonaryType;
	private final   CodeTextField talonarySeries;
	private final   CodeTextField talonaryNumber;
	private final   DateField groupDueDate;
	private final   CodeTextField groupDocument;
	private final   FormPanel groupForm;
	/**
	 * Assigned by initGroupGrid, which opens it on getConnection().
	 */
	private         BrowsePanel groupTable;
	private final   TabbedPanel tabs;
	// Objeto padre de esta ventana:
	final CollectionsFrame owner;

	CollectionEditor(CollectionsFrame parent) {
		super(parent, "COBROS", "Cobros", 20, false);
		// owner must be set before the next line, which reads owner.company to size the client and
		// management code fields.
		owner = parent;
		clientCode = new IntegerField(owner.company.getSummaryLevel());
		clientName = new CodeTextField(33);
		dueDate = new DateField();
		initialDueDate = new DateField();
		situationField = new CodeTextField(17);
		paymentForm = new IntegerField(2);
		paymentFormName = new CodeTextField(30);
		managementCode = new IntegerField(owner.company.getSummaryLevel());
		managementName = new CodeTextField(33);
		documentField = new CodeTextField(20);
		originalAmount = new ForeignAmountField(this, 9, 2, true);
		documentDate = new DateField();
		paymentDate = new DateField();
		receivedCheck = new BoundCheckBox("Recibido Cheque o Pagaré");
		managementType = new ChoiceGroup(false);
		observations = new MultiLineTextPanel();
		invoiceYear = new IntegerField(4);
		invoiceSeries = new CodeTextField(2);
		invoiceNumber = new IntegerField(6);
		remittance = new IntegerField(6);
		talonarySeries = new CodeTextField(4);
		talonaryNumber = new IntegerField(8);
		groupDueDate = new DateField();
		groupDocument = new CodeTextField(20);
		groupForm = new FormPanel();
		tabs = new TabbedPanel();
		// Configuración de 'record':
		setProcName("FRM_COBROS");
		setKeyGenerated(true);
		// initCashierLinks must come first: it creates statusField and talonaryType, which
		// bindDataFields binds to SITUACION and to the COBROSTAL row; swapping the calls would
		// pass null to addColumn.
		initCashierLinks();
		bindDataFields();
		initGroupGrid();
    }

	private void initCashierLinks() {
		statusField = new StatusField(this);
		// The cash choice stores null, which PaymentValidator treats as needing no management
		// code.
		managementType.addItem("Caja", (Object) null);
		managementType.addItem("Banco", "B");
		managementType.addItem("Cobrador", "R");
		managementType.addItem("Reembolso", "A");
		managementType.addChangeListener(new PaymentTypeListener(this));
		// Runs PaymentValidator for managementCode, so a chosen type without a code is reported.
		showResultFor(managementCode, new PaymentValidator(this, this));
		talonaryType = new TalonaryTypeLabel(this, 6);
	}

	private void bindDataFields() {
		// Columns added without a holder (CODIGO, IMPAGADO, IMPAGASTO, GRUPO) live only in the
		// record; StatusField, showMenu and onAfterLoad read them from here.
		Row col = getRecord();
		col.addColumn("CODIGO");
		col.addColumn("CLIENTE", clientCode);
		col.addColumn("FECHAVEN", dueDate);
		col.addColumn("FECHAINI", initialDueDate);
		col.addColumn("CAMBIO", rateField);
		col.addColumn("IMPORTE", originalAmount);
		col.addColumn("IMPAGADO");
		col.addColumn("IMPAGASTO");
		col.addColumn("SITUACION", statusField);
		col.addColumn("FORMAPAGO", paymentForm);
		col.addColumn("GESTIPO", managementType);
		col.addColumn("GESCODIGO", managementCode);
		col.addColumn("DOCUMENTO", documentField);
		col.addColumn("FECHADOC", documentDate);
		col.addColumn("FECHAPAG", paymentDate);
		col.addColumn("RECIBIDO", receivedCheck);
		col.addColumn("GRUPO");
		col.addColumn("OBSERV", observations);
		setKeyColumns("CODIGO");
		// GRUPO has no form field; the COBROS lookup loads it as a key column.
		// Searches on the due date follow the COBROS lookup's FECHAVEN order.
		addTableLookup("FECHAVEN");
		// Definición de los enlaces para tablas dependientes:
		UnwrappingHolder tipo = new UnwrappingHolder("C");
		// One holder serves as MONEDA of the client row and as the key of the MONEDAS pair, so
		// both links share one currency value.
		FallbackHolder currency = new FallbackHolder(currencyCode);
		Row cli = new Row();
		cli.addColumn("CODIGO", clientCode);
		cli.addColumn("TIPO", tipo);
		cli.addColumn("MONEDA", currency);
		cli.addColumn("FORMAPAGO", new DefaultFallbackHolder(paymentForm));
		addCheckedForeignKey("CODIGO", cli, "CLIENTES", "Cliente");
		addKeyPair(currency, new FallbackHolder(currencyName), "MONEDAS");
		Row clinombre = new Row();
		clinombre.addColumn("TIPO", tipo);
		clinombre.addColumn("CODIGO", clientCode);
		clinombre.addColumn("NOMBREF", clientName);
		showError("TIPO,CODIGO", clinombre, "CONTACTOS");
		addLinkedForeignKey("CODIGO", clinombre, "ContactosPorTipo", "CLIENTE");
		// The client and the document date drive the currency block (default 1, rate check).
		configure((Holder) clientCode, (Holder) documentDate);
		addCheckedKeyPair(paymentForm, paymentFormName, "FORMASPAGO", "Forma Pago");
		Row manag = new Row();
		manag.addColumn("TIPO", managementType);
		manag.addColumn("CODIGO", managementCode);
		manag.addColumn("NOMBREF", managementName);
		addCheckedForeignKey("TIPO,CODIGO", manag, "CONTACTOS", "Gestión");
		showWarning("CODIGO", manag, "ContactosPorTipo");
		// Tablas de factura, remesa y talonario:
		Row facres = new Row();
		// The invoice, remittance and talonary rows are keyed by this record's CODIGO holder, so
		// they follow whichever collection is loaded.
		facres.addColumn("COBRO", getRecord().holderOf("CODIGO"));
		facres.addColumn("ANYO", invoiceYear);
		facres.addColumn("SERIE", invoiceSeries);
		facres.addColumn("NUMERO", invoiceNumber);
		showError("COBRO", facres, "COBROSIVA");
		Row remres = new Row();
		remres.addColumn("COBRO", getRecord().holderOf("CODIGO"));
		remres.addColumn("REMESA", remittance);
		showError("COBRO", remres, "COBROSREM");
		Row grores = new Row();
		// This row is keyed by GRUPO instead: it reads the due date and document of the COBROS row
		// whose CODIGO this collection names as its group.
		grores.addColumn("CODIGO", getRecord().holderOf("GRUPO"));
		grores.addColumn("FECHAVEN", groupDueDate);
		grores.addColumn("DOCUMENTO", groupDocument);
		showError("CODIGO", grores, "COBROS");
		Row talres = new Row();
		talres.addColumn("COBRO", getRecord().holderOf("CODIGO"));
		talres.addColumn("TIPO", talonaryType);
		talres.addColumn("SERIE", talonarySeries);
		talres.addColumn("NUMERO", talonaryNumber);
		showError("COBRO", talres, "COBROSTAL");
		// Campos obligatorios generales:
		addRequiredCheck(clientCode, "Cliente");
		addRequiredCheck(dueDate, "Fecha de Vencimiento");
		// Initial due date may not be after the due date; left empty, it takes the due date.
		showResult(new DueDateOrderCheck(this, initialDueDate, dueDate));
		setDefaultValue(initialDueDate, dueDate);
		addRequiredCheck(documentDate, "Fecha de Documento");
		addRequiredCheck(documentField, "Documento");
		addRequiredCheck(originalAmount, "Importe Original");
		addRequiredCheck(paymentForm, "Forma de Pago");
		// Valores iniciales por defecto:
		addDefaultValue("IMPAGASTO", false);
		// With status "0", StatusField shows Pendiente while IMPAGADO is null.
		setDefaultValue((Holder) statusField, (Object) "0");
		setDefaultValue(originalAmount, CTES.CERO);
		// Payment date and situation are display-only in this form.
		setComponentEnabled(paymentDate, false);
		setComponentEnabled(managementCode, false);		// A activar en función de la gestión seleccionada no-nula.
		setComponentEnabled(situationField, false);
	}

	private void initGroupGrid() {
		// The same ordering string is passed to the grid and to its due-date column.
		String orderBy = "GRUPO,FECHAVEN,CODIGO";
		groupTable = new BrowsePanel(8, getConnection(), "COBROS", orderBy, 1, false);
		groupTable.setMinVisibleRows(6);
		groupTable.addBooleanField("FECHAVEN", "Vencimiento", orderBy);
		groupTable.addChoiceField("DOCUMENTO", "Documento", 20);
		groupTable.addField("FORMAPAGO", "", 2);
		// Relates FORMAPAGO to FORMASPAGO.CODIGO so that the next column can show
		// FORMASPAGO.NOMBRE.
		groupTable.addFilter("FORMAPAGO", "CODIGO", "FORMASPAGO");
		groupTable.addWideField("FORMASPAGO.NOMBRE", "Forma Pago", 26);
		groupTable.addRangeField("IMPORTE", "Importe", 8, 2);
		// Called after every column has been added.
		groupTable.buildRows();
	}
	
	/**
	 * Called once by CollectionsFrame after construction; it adds the whole layout to the owner's
	 * content pane.
	 */
	final void buildLayout() {
        // Orden de foco alternativo:
        UiHelper.addEnterFocusHandler(documentDate, new JComponent[]{originalAmount});
		FormPanel clientPanel = new FormPanel();
		clientPanel.setBorder(new LabeledBorder());
		clientPanel.addTextAt("Cliente:", FormPanel.alignRight);
		clientPanel.addSpanned(clientCode, 5);
		clientPanel.addComponent(clientName);
		clientPanel.nextRow();
		clientPanel.addTextAt("Vencimiento:", FormPanel.alignRight);
		clientPanel.addSpanned(dueDate, 2);
		clientPanel.addTextAligned("", 2, FormPanel.alignRight);
		clientPanel.addComponent(new JLabel(" Vencimiento Inicial: ", JLabel.RIGHT));
		clientPanel.addNext(initialDueDate);
		clientPanel.nextRow();
		clientPanel.addTextAt("Situación:", FormPanel.alignRight);
		clientPanel.addSpanned(situationField, 4);
		clientPanel.addComponent(new JLabel(" Fecha Pago: ", JLabel.RIGHT));
		clientPanel.addNext(paymentDate);
		clientPanel.nextRow();
		clientPanel.addEmpty();
		clientPanel.addSpanned(receivedCheck, 5);
		FormPanel docuPanel = new FormPanel();
		docuPanel.setBorder(new LabeledBorder());
		docuPanel.addTextRow("Documento:");
		docuPanel.addComponentRow(documentField);
		docuPanel.addTextRow("Fecha:");
		docuPanel.addComponentRow(documentDate);
		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.add(clientPanel, BorderLayout.WEST);
		topPanel.add(docuPanel, BorderLayout.CENTER);
		// Panel de importe:
		FormPanel amountPanel = new FormPanel();			// Dato económico: importe.
		amountPanel.setBorder(new LabeledBorder());
		amountPanel.addTextRow("Importe:");
		amountPanel.addComponentRow(originalAmount);
		// Panel de gestión de cobro:
        FormPanel managePanel = new FormPanel();			// Panel con el estado de la gestión.
        managePanel.setBorder(new LabeledBorder());
        managePanel.addLabeledPair("Forma Pago:", paymentForm, paymentFormName);
        managePanel.addVerticalSpace(8);
        managePanel.addLabeledRow("Tipo Gestión:", managementType);
        managePanel.addLabeledPair("Gestión:", managementCode, managementName);
        // Panel de factura, remesa y talonario:
        FormPanel addPanel = new FormPanel();
        addPanel.setBorder(new LabeledBorder());
        addPanel.addTextRow("Factura:");
        addPanel.addComponentRow(invoiceYear);
        addPanel.addComponent(invoiceSeries);
        addPanel.addComponent(invoiceNumber);
        addPanel.addTextRow("Remesa:");
        addPanel.addComponentRow(remittance);
        addPanel.addTextRow("Talonario:");
        addPanel.addComponentRow(talonaryType);
        addPanel.addComponent(talonarySeries);
        addPanel.addComponent(talonaryNumber);
        JComponent lower = buildPanel();
        JPanel leftPanel = new JPanel(new BorderLayout());
        leftPanel.add(new AlignedPanel(lower, managePanel, true), BorderLayout.WEST);
        leftPanel.add(amountPanel, BorderLayout.CENTER);
        JPanel rightPanel = new JPanel(new BorderLayout());
        rightPanel.add(new AlignedPanel(managePanel, lower, true), BorderLayout.WEST);
        rightPanel.add(addPanel, BorderLayout.CENTER);
        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.add(leftPanel, BorderLayout.NORTH);
        centerPanel.add(rightPanel, BorderLayout.CENTER);
        // Panel de agrupación de cobros:
        groupForm.setBorder(new LabeledBorder());
        groupForm.addLabeledField("Vencimiento:", groupDueDate);
        groupForm.addLabeledField("  Documento:", groupDocument);
        JPanel groupPanel = new JPanel(new BorderLayout());
        groupPanel.add(groupForm, BorderLayout.NORTH);
        groupPanel.add(groupTable, BorderLayout.CENTER);
        // Tab order matters: onAfterLoad and clearTable enable and disable the Grupo tab by index
        // 1.
        tabs.addTab("Datos", centerPanel);
        tabs.addTab("Grupo", groupPanel);
        tabs.addTab("Observaciones", observations);
		JPanel topianPanel = new JPanel(new BorderLayout());
		topianPanel.add(topPanel, BorderLayout.NORTH);
		topianPanel.add(tabs, BorderLayout.CENTER);
		owner.getContentPane().add(topianPanel);	// Añadir todo.
	}

    /**
     * Ofrece devolver a 'pendiente' un cobro pagado que no está agrupado ni remesado.
     */
	@Override
	public void showMenu() throws SQLException {
		// The offer appears only for status "2" (paid) with no GRUPO and no remittance number.
		Object status = statusField.get();
		if (status != null && status.equals("2") && getRecord().getValueByName("GRUPO") == null) 
			if (remittance.get() == null)
				if (Dialogs.confirm(window(), "Atención", "¿ Desea cambiar la situación del cobro actual a 'pendiente' ?", "Sí", "No", Dialogs.QUESTION)) {
					// The stored procedure runs and commits first. The form then sets status "0"
					// and clears the payment date locally instead of reloading the record, and
					// refreshes that row in the COBROS search grid.
					new PendingUpdateAction(this, this).execute();
					statusField.set("0");
					paymentDate.set((Object) null);
					getApplication().getSearchDialog("COBROS").grid.reloadAt(getRecord());
				}

	}

	@Override
	public void onAfterLoad() throws SQLException {
		super.onAfterLoad();
		// ¿ Disponible la pestaña indicadora del grupo ? 
		boolean agroup = getRecord().isNullByName("GRUPO") == false;
		// Reset on every load, so the grid never keeps rows from the previous collection.
		groupTable.resetQuery();
		if (agroup == false) {
			Row filter = new Row();
			filter.addColumn("GRUPO");
			filter.setValueByName("GRUPO", getRecord().getValueByName("CODIGO"));
			// Loads the collections whose GRUPO is this CODIGO. For example, if this record is 17
			// and rows 18 and 19 have GRUPO 17, hasRows is true and the tab is enabled for the
			// group head.
			groupTable.reloadAt(filter);
			agroup = groupTable.hasRows();
		}
		tabs.setEnabledAt(1, agroup);
	}

	@Override
	public void clearTable() throws SQLException {
		super.clearTable();
		// El tab con el contenido del grupo se desactiva.
		tabs.setEnabledAt(1, false);
		// Selects Datos so that the disabled Grupo tab is not left showing, then empties the group
		// grid.
		tabs.setSelectedIndex(0);
		groupTable.resetQuery();
	}
}
