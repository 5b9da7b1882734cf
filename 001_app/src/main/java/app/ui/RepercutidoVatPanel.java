/*
 * Builds the output VAT settings editor on the PARIVA row keyed by CODIGO. The constructor creates
 * every field, with account fields built from the AccountingParams that VatOutputConfig holds.
 * setupFields then binds columns and attaches lookups and required checks, and setupLayout puts
 * everything on two tabs in the outer window. The withholding percentage, the collection and
 * numbering checks and the rectification text are handled in every mode; the journal, seven
 * accounts, two concepts and the entry registration check depend on AccountingParams.isEnabled().
 */
package app.ui;

class RepercutidoVatPanel extends ConfigForm {

	private CodeTextField   discountAccount;
	private CodeTextField   discountAccountName;
	private CodeTextField   financeCostAccount;
	private CodeTextField   financeCostAccountName;
	private CodeTextField   withholdingAccount;
	private CodeTextField   withholdingAccountName;
	private CodeTextField   intraVatAccount;
	private CodeTextField   intraVatAccountName;
	private CodeTextField   nationalReverseChargeAccount;
	private CodeTextField   nationalReverseChargeAccountName;
	private CodeTextField   importReverseChargeAccount;
	private CodeTextField   importReverseChargeAccountName;
	private CodeTextField   intraReverseChargeAccount;
	private CodeTextField   intraReverseChargeAccountName;
	private CodeTextField   journalCode;
	private CodeTextField   journalName;
	private CodeTextField   invoicesConcept;
	private CodeTextField   invoicesConceptName;
	private CodeTextField   creditNotesConcept;
	private CodeTextField   creditNotesConceptName;
	private DecimalField withholdingPercent;
	private BoundCheckBox    registerEntriesCheck;
	private BoundCheckBox    registerCollectionsCheck;
	private BoundCheckBox    noNumberingErrorsCheck;
	private MultiLineTextPanel rectificationPanel;
	/**
	 * Supplies the model passed to each TextFieldEnhancer and the content pane that receives the
	 * tabs.
	 */
	final VatOutputConfig outerWindow;

	/**
	 * outerWindow is assigned before the account fields because each one is built from
	 * outerWindow.model.
	 */
	RepercutidoVatPanel(VatOutputConfig parentWindow) {
		super(parentWindow, "PARIVA", "Configuración IVA Repercutido");
		outerWindow                  = parentWindow;
		discountAccount              = new TextFieldEnhancer(outerWindow.model);
		discountAccountName          = new CodeTextField(40);
		financeCostAccount           = new TextFieldEnhancer(outerWindow.model);
		financeCostAccountName       = new CodeTextField(40);
		withholdingAccount           = new TextFieldEnhancer(outerWindow.model);
		withholdingAccountName       = new CodeTextField(40);
		intraVatAccount              = new TextFieldEnhancer(outerWindow.model);
		intraVatAccountName          = new CodeTextField(40);
		nationalReverseChargeAccount = new TextFieldEnhancer(outerWindow.model);
		nationalReverseChargeAccountName = new CodeTextField(40);
		importReverseChargeAccount   = new TextFieldEnhancer(outerWindow.model);
		importReverseChargeAccountName = new CodeTextField(40);
		intraReverseChargeAccount    = new TextFieldEnhancer(outerWindow.model);
		intraReverseChargeAccountName  = new CodeTextField(40);
		journalCode                  = new IntegerField(2);
		journalName                  = new CodeTextField(30);
		invoicesConcept              = new IntegerField(3);
		invoicesConceptName          = new CodeTextField(15);
		creditNotesConcept           = new IntegerField(3);
		creditNotesConceptName       = new CodeTextField(15);
		// Percentage field built with arguments 4 and 2; it is bound to PORRET and carries the
		// only required check that applies in every mode.
		withholdingPercent           = new DecimalField(4, 2);
		registerEntriesCheck         = new BoundCheckBox("Registrar Asientos");
		registerCollectionsCheck     = new BoundCheckBox("Registrar Cobros");
		noNumberingErrorsCheck       = new BoundCheckBox("No Permitir Errores en Numeración");
		rectificationPanel           = new MultiLineTextPanel();
		// Every field is created above, even the ones bound only when AccountingParams.isEnabled(),
		// because setupFields and setupLayout refer to all of them.
		// These parameters are cached per company: a save commits and reconnects, which reloads them.
		setTransactional(true);
		setupFields();
		setupLayout();
	}

	private void setupFields() {
		Row row = getRecord();
		row.addColumn("CODIGO");
		row.addColumn("PORRET",    withholdingPercent);
		row.addColumn("REGCOB",    registerCollectionsCheck);
		row.addColumn("ERRNUMR",   noNumberingErrorsCheck);
		// The journal, accounts, concepts and entry registration columns are bound only when
		// AccountingParams.isEnabled(). Otherwise those fields exist but are never bound or shown.
		// setupLayout repeats the same check and must stay in step with it.
		if (AccountingParams.isEnabled()) {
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
		// The rectification text is bound whether or not AccountingParams.isEnabled(), and it gets its
		// own tab in setupLayout.
		row.addColumn("RECTIFMR",  rectificationPanel);
		// setKeyColumns runs after every column, including RECTIFMR, has been added.
		setKeyColumns("CODIGO");

		String label = "Porcentaje Retención";
		addRequiredCheck(withholdingPercent, label);

		if (AccountingParams.isEnabled()) {
			// With accounting enabled, each of the seven accounts takes two steps:
			// replaceAccountInDataAccess with the field, its name field and the label, then a
			// required check under that same label.
			label = "Cuenta Descuento Pronto Pago";
			AccountSupport.replaceAccountInDataAccess(this, discountAccount, discountAccountName, label);

			addRequiredCheck(discountAccount, label);

			label = "Cuenta Gastos Financieros";
			AccountSupport.replaceAccountInDataAccess(this, financeCostAccount, financeCostAccountName, label);

			addRequiredCheck(financeCostAccount, label);

			label = "Cuenta Retención Fiscal";
			AccountSupport.replaceAccountInDataAccess(this, withholdingAccount, withholdingAccountName, label);

			addRequiredCheck(withholdingAccount, label);

			label = "Cuenta IVA Intracomunitario";
			AccountSupport.replaceAccountInDataAccess(this, intraVatAccount, intraVatAccountName, label);

			addRequiredCheck(intraVatAccount, label);

			label = "Inversión Sujeto Pasivo Nacional";
			AccountSupport.replaceAccountInDataAccess(this, nationalReverseChargeAccount, nationalReverseChargeAccountName, label);

			addRequiredCheck(nationalReverseChargeAccount, label);

			label = "Inversión Sujeto Pasivo Importación";
			AccountSupport.replaceAccountInDataAccess(this, importReverseChargeAccount, importReverseChargeAccountName, label);

			addRequiredCheck(importReverseChargeAccount, label);

			label = "Inversión Sujeto Pasivo Intracomunitario";
			AccountSupport.replaceAccountInDataAccess(this, intraReverseChargeAccount, intraReverseChargeAccountName, label);

			addRequiredCheck(intraReverseChargeAccount, label);

			// The journal code is looked up in TDIARIOS and the two concepts in CONCONT, each with
			// a required check.
			label = "Diario";
			addCheckedKeyPair(journalCode, journalName, "TDIARIOS", label);
			addRequiredCheck(journalCode, label);

			label = "Concepto Facturas";
			addCheckedKeyPair(invoicesConcept, invoicesConceptName, "CONCONT", label);
			addRequiredCheck(invoicesConcept, label);

			label = "Concepto Abonos";
			addCheckedKeyPair(creditNotesConcept, creditNotesConceptName, "CONCONT", label);
			addRequiredCheck(creditNotesConcept, label);
		}
	}

	private void setupLayout() {
		// Rows are added in display order, and each gated row uses the same isEnabled() test as
		// setupFields, so the fields shown match the fields bound.
		FormPanel formPanel = new FormPanel();
		if (AccountingParams.isEnabled()) {
			formPanel.addLabeledPair("Diario:", journalCode, journalName);
		}
		// addLabeledText places "%" after the percentage field.
		formPanel.addLabeledText("Porcentaje Retención:", withholdingPercent, "%");
		if (AccountingParams.isEnabled()) {
			formPanel.addVerticalSpace(8);
			formPanel.addLabeledPair("Cuenta Retención Fiscal:", withholdingAccount, withholdingAccountName);
			formPanel.addLabeledPair("Cuenta Descuento Pronto Pago:", discountAccount, discountAccountName);
			formPanel.addLabeledPair("Cuenta Gastos Financieros:", financeCostAccount, financeCostAccountName);
			formPanel.addLabeledPair("Cuenta IVA Intracomunitario:", intraVatAccount, intraVatAccountName);
			formPanel.addVerticalSpace(8);
			formPanel.addLabeledPair("Inversión Sujeto Pasivo Nacional:", nationalReverseChargeAccount, nationalReverseChargeAccountName);
			// The '' labels act as ditto marks, repeating "Inversión Sujeto Pasivo" from the row
			// above.
			formPanel.addLabeledPair("''  Importación:", importReverseChargeAccount, importReverseChargeAccountName);
			formPanel.addLabeledPair("''  Intracomunitario:", intraReverseChargeAccount, intraReverseChargeAccountName);
			formPanel.addVerticalSpace(8);
			formPanel.addLabeledPair("Concepto Facturas:", invoicesConcept, invoicesConceptName);
			formPanel.addLabeledPair("Concepto Abonos:", creditNotesConcept, creditNotesConceptName);
			// registerEntriesCheck is shown only here, which matches its REGASIR binding under the
			// same test.
			formPanel.addLabeledRow("", registerEntriesCheck);
		}
		formPanel.addLabeledRow("", registerCollectionsCheck);
		formPanel.addLabeledRow("", noNumberingErrorsCheck);

		TabbedPanel tabPanel = new TabbedPanel();
		tabPanel.addTab("Datos", formPanel);
		tabPanel.addTab("Rectificativas - Motivo por Defecto", rectificationPanel);
		// The tabbed panel fills the outer window's content pane, not this form.
		outerWindow.getContentPane().add(tabPanel);
	}
}
