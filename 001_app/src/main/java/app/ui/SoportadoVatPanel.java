package app.ui;

/**
 * Input VAT settings, stored in the same PARIVA row keyed by CODIGO as the output panel, through a
 * different set of columns. This frame fills the outer window's content pane.
 */
class SoportadoVatPanel extends QueryInternalFrame {
	private TextField   discountAccount;
	private TextField   discountAccountName;
	private TextField   financeCostAccount;
	private TextField   financeCostAccountName;
	private TextField   withholdingAccount;
	private TextField   withholdingAccountName;
	private TextField   ivaReccAccount;
	private TextField   ivaReccAccountName;
	private TextField   importIvaAccount;
	private TextField   importIvaAccountName;
	private TextField   intraIvaAccount;
	private TextField   intraIvaAccountName;
	private TextField   nationalReverseChargeAccount;
	private TextField   nationalReverseChargeAccountName;
	private TextField   intraReverseChargeAccount;
	private TextField   intraReverseChargeAccountName;
	private TextField   importReverseChargeAccount;
	private TextField   importReverseChargeAccountName;
	private TextField   journalCode;
	private TextField   journalName;
	private TextField   invoicesConcept;
	private TextField   invoicesConceptName;
	private TextField   creditNotesConcept;
	private TextField   creditNotesConceptName;
	private TextField   prorrataPercent;
	private CheckBox    registerEntriesCheck;
	private CheckBox    registerPaymentsCheck;
	private CheckBox    warnNumberingCheck;
	/**
	 * This is package-private so that SoportadoCountTask can enable or disable it from the record
	 * count.
	 */
	CheckBox recargoEquivalenciaCheck;
	final VatInputConfig outerWindow;

	SoportadoVatPanel(VatInputConfig parentWindow) {
		super(parentWindow, "PARIVA", "Configuración IVA Soportado");
		// This must be assigned before the account fields, which read the window's model.
		outerWindow                    = parentWindow;
		discountAccount                = new TextFieldEnhancer(outerWindow.model);
		discountAccountName            = new TextField(40);
		financeCostAccount             = new TextFieldEnhancer(outerWindow.model);
		financeCostAccountName         = new TextField(40);
		withholdingAccount             = new TextFieldEnhancer(outerWindow.model);
		withholdingAccountName         = new TextField(40);
		ivaReccAccount                 = new TextFieldEnhancer(outerWindow.model);
		ivaReccAccountName             = new TextField(40);
		importIvaAccount               = new TextFieldEnhancer(outerWindow.model);
		importIvaAccountName           = new TextField(40);
		intraIvaAccount                = new TextFieldEnhancer(outerWindow.model);
		intraIvaAccountName            = new TextField(40);
		nationalReverseChargeAccount   = new TextFieldEnhancer(outerWindow.model);
		nationalReverseChargeAccountName = new TextField(40);
		intraReverseChargeAccount      = new TextFieldEnhancer(outerWindow.model);
		intraReverseChargeAccountName  = new TextField(40);
		importReverseChargeAccount     = new TextFieldEnhancer(outerWindow.model);
		importReverseChargeAccountName = new TextField(40);
		journalCode                    = new NumberField(2);
		journalName                    = new TextField(30);
		invoicesConcept                = new NumberField(3);
		invoicesConceptName            = new TextField(15);
		creditNotesConcept             = new NumberField(3);
		creditNotesConceptName         = new TextField(15);
		prorrataPercent                = new DecimalField(4, 2, false);
		registerEntriesCheck           = new CheckBox("Registrar Asientos");
		registerPaymentsCheck          = new CheckBox("Registrar Pagos");
		warnNumberingCheck             = new CheckBox("Avisar si la Numeración es Incorrecta");
		recargoEquivalenciaCheck       = new CheckBox("Empresa Sujeta a Recargo de Equivalencia");
		setLoadOnOpen(true);
		setupFields();
		setupLayout();
	}

	private void setupFields() {
		Row row = getRow();
		row.addColumn("CODIGO");
		// The accounting columns are bound only when DataModel.isEnabled(). The fields still exist
		// either way, so setupLayout must apply the same check.
		if (DataModel.isEnabled()) {
			row.addColumn("DIARIOS",  journalCode);
			row.addColumn("RETFISS",   withholdingAccount);
			row.addColumn("DPPAGOS",  discountAccount);
			row.addColumn("GASFINS",   financeCostAccount);
			row.addColumn("IVARECC",  ivaReccAccount);
			row.addColumn("IVAIMPORT", importIvaAccount);
			row.addColumn("INTRASOP",  intraIvaAccount);
			row.addColumn("ISPSNACION",    nationalReverseChargeAccount);
			row.addColumn("ISPSIMPORT",    importReverseChargeAccount);
			row.addColumn("ISPSINTRA",     intraReverseChargeAccount);
			row.addColumn("CONPOSS",  invoicesConcept);
			row.addColumn("CONNEGS", creditNotesConcept);
			row.addColumn("REGASIS",  registerEntriesCheck);
		}
		// These four columns are bound in every mode, and their widgets are shown outside the
		// enabled blocks below.
		row.addColumn("REGPAG",       registerPaymentsCheck);
		row.addColumn("REQUIV",    recargoEquivalenciaCheck);
		row.addColumn("PRORRATA",          prorrataPercent);
		row.addColumn("AVINUMS",     warnNumberingCheck);
		setKeyColumn("CODIGO");

		// The prorrata percentage is labelled in every mode, because PRORRATA is always bound.
		String label = "Prorrata IVA Deducible";
		addFieldLabel(prorrataPercent, label);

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

			label = "Cuenta IVA RECC";
			AccountSupport.linkAccountField(this, ivaReccAccount, ivaReccAccountName, label);

			addFieldLabel(ivaReccAccount, label);

			label = "Cuenta IVA Importación";
			AccountSupport.linkAccountField(this, importIvaAccount, importIvaAccountName, label);

			addFieldLabel(importIvaAccount, label);

			label = "Cuenta IVA Intracomunitario";
			AccountSupport.linkAccountField(this, intraIvaAccount, intraIvaAccountName, label);

			addFieldLabel(intraIvaAccount, label);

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
		FormPanel panel = new FormPanel();
		if (DataModel.isEnabled()) {
			panel.addLabeledPair("Diario:", journalCode, journalName);
			panel.addLabeledPair("Cuenta Retención Fiscal:", withholdingAccount, withholdingAccountName);
			panel.addLabeledPair("Cuenta Descuento Pronto Pago:", discountAccount, discountAccountName);
			panel.addLabeledPair("Cuenta Gastos Financieros:", financeCostAccount, financeCostAccountName);
			// The on-screen label differs from the "Cuenta IVA RECC" string given to addFieldLabel
			// for this field.
			panel.addLabeledPair("Cuenta IVA R.E. Criterio Caja:", ivaReccAccount, ivaReccAccountName);
			panel.addLabeledPair("Cuenta IVA Importación:", importIvaAccount, importIvaAccountName);
			panel.addLabeledPair("Cuenta IVA Intracomunitario:", intraIvaAccount, intraIvaAccountName);
			panel.addVerticalSpace(8);
			panel.addLabeledPair("Inversión Sujeto Pasivo Nacional:", nationalReverseChargeAccount, nationalReverseChargeAccountName);
			// The quotes act as ditto marks for the national reverse charge row above, so these
			// three rows must stay in order.
			panel.addLabeledPair("''  Importación:", importReverseChargeAccount, importReverseChargeAccountName);
			panel.addLabeledPair("''  Intracomunitario:", intraReverseChargeAccount, intraReverseChargeAccountName);
			panel.addVerticalSpace(8);
			panel.addLabeledPair("Concepto Facturas:", invoicesConcept, invoicesConceptName);
			panel.addLabeledPair("Concepto Abonos:", creditNotesConcept, creditNotesConceptName);
		}
		panel.addLabeledText("Prorrata IVA Deducible:", prorrataPercent, "%");
		if (DataModel.isEnabled()) {
			// This is shown only when enabled, because REGASIS is bound only then.
			panel.addLabeledRow("", registerEntriesCheck);
		}
		panel.addLabeledRow("", registerPaymentsCheck);
		panel.addLabeledRow("", recargoEquivalenciaCheck);
		panel.addLabeledRow("", warnNumberingCheck);
		// The panel goes into the outer window, not into this frame.
		outerWindow.getContentPane().add(panel);
	}

	/**
	 * On every refresh, IVASOP is counted. The surcharge check is enabled only while that count is
	 * 0. This panel serves as both the task's panel and its context.
	 */
	@Override
	public void refreshState() {
		new SoportadoCountTask(this, this).seekFirst();
	}
}
