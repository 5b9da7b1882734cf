package app.ui;

/**
 * Output VAT settings, stored in the PARIVA row keyed by CODIGO. SoportadoVatPanel edits the same
 * table, but through a different set of columns. This frame puts its widgets into the outer
 * window's content pane, not its own.
 */
class RepercutidoVatPanel extends QueryInternalFrame {

	private TextField   discountAccount;
	private TextField   discountAccountName;
	private TextField   financeCostAccount;
	private TextField   financeCostAccountName;
	private TextField   withholdingAccount;
	private TextField   withholdingAccountName;
	private TextField   intraVatAccount;
	private TextField   intraVatAccountName;
	private TextField   nationalReverseChargeAccount;
	private TextField   nationalReverseChargeAccountName;
	private TextField   importReverseChargeAccount;
	private TextField   importReverseChargeAccountName;
	private TextField   intraReverseChargeAccount;
	private TextField   intraReverseChargeAccountName;
	private TextField   journalCode;
	private TextField   journalName;
	private TextField   invoicesConcept;
	private TextField   invoicesConceptName;
	private TextField   creditNotesConcept;
	private TextField   creditNotesConceptName;
	private DecimalField withholdingPercent;
	private CheckBox    registerEntriesCheck;
	private CheckBox    registerCollectionsCheck;
	private CheckBox    noNumberingErrorsCheck;
	private MultiLineTextPanel rectificationPanel;
	final VatOutputConfig outerWindow;

	RepercutidoVatPanel(VatOutputConfig parentWindow) {
		super(parentWindow, "PARIVA", "Configuración IVA Repercutido");
		// This must be assigned first, because the account fields below take the window's model.
		outerWindow                  = parentWindow;
		discountAccount              = new TextFieldEnhancer(outerWindow.model);
		discountAccountName          = new TextField(40);
		financeCostAccount           = new TextFieldEnhancer(outerWindow.model);
		financeCostAccountName       = new TextField(40);
		withholdingAccount           = new TextFieldEnhancer(outerWindow.model);
		withholdingAccountName       = new TextField(40);
		intraVatAccount              = new TextFieldEnhancer(outerWindow.model);
		intraVatAccountName          = new TextField(40);
		nationalReverseChargeAccount = new TextFieldEnhancer(outerWindow.model);
		nationalReverseChargeAccountName = new TextField(40);
		importReverseChargeAccount   = new TextFieldEnhancer(outerWindow.model);
		importReverseChargeAccountName = new TextField(40);
		intraReverseChargeAccount    = new TextFieldEnhancer(outerWindow.model);
		intraReverseChargeAccountName  = new TextField(40);
		journalCode                  = new NumberField(2);
		journalName                  = new TextField(30);
		invoicesConcept              = new NumberField(3);
		invoicesConceptName          = new TextField(15);
		creditNotesConcept           = new NumberField(3);
		creditNotesConceptName       = new TextField(15);
		withholdingPercent           = new DecimalField(4, 2);
		registerEntriesCheck         = new CheckBox("Registrar Asientos");
		registerCollectionsCheck     = new CheckBox("Registrar Cobros");
		noNumberingErrorsCheck       = new CheckBox("No Permitir Errores en Numeración");
		rectificationPanel           = new MultiLineTextPanel();
		// Every field is created above, even the ones bound only when DataModel.isEnabled(),
		// because setupFields and setupLayout refer to all of them.
		setLoadOnOpen(true);
		setupFields();
		setupLayout();
	}

	private void setupFields() {
		Row row = getRow();
		row.addColumn("CODIGO");
		row.addColumn("PORRET",    withholdingPercent);
		row.addColumn("REGCOB",    registerCollectionsCheck);
		row.addColumn("ERRNUMR",   noNumberingErrorsCheck);
		// The journal, accounts, concepts and entry registration columns are bound only when
		// DataModel.isEnabled(). Otherwise those fields exist but are never bound or shown.
		// setupLayout repeats the same check and must stay in step with it.
		if (DataModel.isEnabled()) {
			row.addColumn("DIARIOR",   journalCode);
			row.addColumn("RETFISR",   withholdingAccount);
			row.addColumn("INTRAREP",  intraVatAccount);
			row.addColumn("ISPRNACION",    nationalReverseChargeAccount);
			row.addColumn("ISPRIMPORT",    importReverseChargeAccount);
			row.addColumn("ISPRINTRA",     intraReverseChargeAccount);
			row.addColumn("DPPAGOR",   discountAccount);
			row.addColumn("GASFINR",   financeCostAccount);
			row.addColumn("CONPOSR",   invoicesConcept);
			row.addColumn("CONNEGR",   creditNotesConcept);
			row.addColumn("REGASIR",   registerEntriesCheck);
		}
		// The rectification text is bound whether or not DataModel.isEnabled(), and it gets its
		// own tab in setupLayout.
		row.addColumn("RECTIFMR",  rectificationPanel);
		setKeyColumn("CODIGO");

		String label = "Porcentaje Retención";
		addFieldLabel(withholdingPercent, label);

		// Each account is linked through AccountSupport and then labelled, using the same string
		// for both. Keep the two calls paired.
		if (DataModel.isEnabled()) {
			label = "Cuenta Descuento Pronto Pago";
			AccountSupport.linkAccountField(this, discountAccount, discountAccountName, label);

			addFieldLabel(discountAccount, label);

			label = "Cuenta Gastos Financieros";
			AccountSupport.linkAccountField(this, financeCostAccount, financeCostAccountName, label);

			addFieldLabel(financeCostAccount, label);

			label = "Cuenta Retención Fiscal";
			AccountSupport.linkAccountField(this, withholdingAccount, withholdingAccountName, label);

			addFieldLabel(withholdingAccount, label);

			label = "Cuenta IVA Intracomunitario";
			AccountSupport.linkAccountField(this, intraVatAccount, intraVatAccountName, label);

			addFieldLabel(intraVatAccount, label);

			label = "Inversión Sujeto Pasivo Nacional";
			AccountSupport.linkAccountField(this, nationalReverseChargeAccount, nationalReverseChargeAccountName, label);

			addFieldLabel(nationalReverseChargeAccount, label);

			label = "Inversión Sujeto Pasivo Importación";
			AccountSupport.linkAccountField(this, importReverseChargeAccount, importReverseChargeAccountName, label);

			addFieldLabel(importReverseChargeAccount, label);

			label = "Inversión Sujeto Pasivo Intracomunitario";
			AccountSupport.linkAccountField(this, intraReverseChargeAccount, intraReverseChargeAccountName, label);

			addFieldLabel(intraReverseChargeAccount, label);

			label = "Diario";
			addLookupField(journalCode, journalName, "TDIARIOS", label);
			addFieldLabel(journalCode, label);

			label = "Concepto Facturas";
			addLookupField(invoicesConcept, invoicesConceptName, "CONCONT", label);
			addFieldLabel(invoicesConcept, label);

			label = "Concepto Abonos";
			addLookupField(creditNotesConcept, creditNotesConceptName, "CONCONT", label);
			addFieldLabel(creditNotesConcept, label);
		}
	}

	private void setupLayout() {
		FormPanel formPanel = new FormPanel();
		if (DataModel.isEnabled()) {
			formPanel.addLabeledPair("Diario:", journalCode, journalName);
		}
		// This is shown outside the enabled block because PORRET is always bound.
		formPanel.addLabeledText("Porcentaje Retención:", withholdingPercent, "%");
		if (DataModel.isEnabled()) {
			formPanel.addVerticalSpace(8);
			formPanel.addLabeledPair("Cuenta Retención Fiscal:", withholdingAccount, withholdingAccountName);
			formPanel.addLabeledPair("Cuenta Descuento Pronto Pago:", discountAccount, discountAccountName);
			formPanel.addLabeledPair("Cuenta Gastos Financieros:", financeCostAccount, financeCostAccountName);
			formPanel.addLabeledPair("Cuenta IVA Intracomunitario:", intraVatAccount, intraVatAccountName);
			formPanel.addVerticalSpace(8);
			formPanel.addLabeledPair("Inversión Sujeto Pasivo Nacional:", nationalReverseChargeAccount, nationalReverseChargeAccountName);
			// The quotes act as ditto marks for the national reverse charge row above. These three
			// rows must stay together and in this order.
			formPanel.addLabeledPair("''  Importación:", importReverseChargeAccount, importReverseChargeAccountName);
			formPanel.addLabeledPair("''  Intracomunitario:", intraReverseChargeAccount, intraReverseChargeAccountName);
			formPanel.addVerticalSpace(8);
			formPanel.addLabeledPair("Concepto Facturas:", invoicesConcept, invoicesConceptName);
			formPanel.addLabeledPair("Concepto Abonos:", creditNotesConcept, creditNotesConceptName);
			// This is shown only when enabled, because REGASIR is bound only then.
			formPanel.addLabeledRow("", registerEntriesCheck);
		}
		formPanel.addLabeledRow("", registerCollectionsCheck);
		formPanel.addLabeledRow("", noNumberingErrorsCheck);

		TabbedPanel tabPanel = new TabbedPanel();
		tabPanel.addTab("Datos", formPanel);
		tabPanel.addTab("Rectificativas - Motivo por Defecto", rectificationPanel);
		// The tabs go into the outer window, not into this frame.
		outerWindow.getContentPane().add(tabPanel);
	}
}
