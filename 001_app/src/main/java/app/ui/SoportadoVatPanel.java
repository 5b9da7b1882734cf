/*
 * Builds the input VAT settings editor on the PARIVA row keyed by CODIGO, in the same shape as the
 * output VAT panel but with input-side columns. The constructor creates all fields, with account
 * fields built from the AccountingParams held by VatInputConfig. setupFields then binds columns
 * and attaches lookups and checks, and setupLayout lays everything out in the outer window. The
 * journal, nine accounts, two concepts and the entry registration check depend on
 * AccountingParams.isEnabled(). After each load, a SoportadoCountTask decides whether the
 * equivalence surcharge check may be changed.
 */
package app.ui;

import java.sql.SQLException;

class SoportadoVatPanel extends ConfigForm {
	private CodeTextField   discountAccount;
	private CodeTextField   discountAccountName;
	private CodeTextField   financeCostAccount;
	private CodeTextField   financeCostAccountName;
	private CodeTextField   withholdingAccount;
	private CodeTextField   withholdingAccountName;
	private CodeTextField   ivaReccAccount;
	private CodeTextField   ivaReccAccountName;
	private CodeTextField   importIvaAccount;
	private CodeTextField   importIvaAccountName;
	private CodeTextField   intraIvaAccount;
	private CodeTextField   intraIvaAccountName;
	private CodeTextField   nationalReverseChargeAccount;
	private CodeTextField   nationalReverseChargeAccountName;
	private CodeTextField   intraReverseChargeAccount;
	private CodeTextField   intraReverseChargeAccountName;
	private CodeTextField   importReverseChargeAccount;
	private CodeTextField   importReverseChargeAccountName;
	private CodeTextField   journalCode;
	private CodeTextField   journalName;
	private CodeTextField   invoicesConcept;
	private CodeTextField   invoicesConceptName;
	private CodeTextField   creditNotesConcept;
	private CodeTextField   creditNotesConceptName;
	private CodeTextField   prorrataPercent;
	private BoundCheckBox    registerEntriesCheck;
	private BoundCheckBox    registerPaymentsCheck;
	private BoundCheckBox    warnNumberingCheck;
	/**
	 * Package-private, unlike the other fields, because SoportadoCountTask reaches it through the
	 * panel to enable or disable it.
	 */
	BoundCheckBox recargoEquivalenciaCheck;
	/**
	 * Supplies the model passed to each TextFieldEnhancer and the content pane that receives the
	 * layout.
	 */
	final VatInputConfig outerWindow;

	/**
	 * All fields, recargoEquivalenciaCheck included, exist before setupFields and setupLayout run
	 * and before any load triggers onAfterLoad, which hands this panel to the count task.
	 */
	SoportadoVatPanel(VatInputConfig parentWindow) {
		super(parentWindow, "PARIVA", "Configuración IVA Soportado");
		outerWindow                    = parentWindow;
		discountAccount                = new TextFieldEnhancer(outerWindow.model);
		discountAccountName            = new CodeTextField(40);
		financeCostAccount             = new TextFieldEnhancer(outerWindow.model);
		financeCostAccountName         = new CodeTextField(40);
		withholdingAccount             = new TextFieldEnhancer(outerWindow.model);
		withholdingAccountName         = new CodeTextField(40);
		ivaReccAccount                 = new TextFieldEnhancer(outerWindow.model);
		ivaReccAccountName             = new CodeTextField(40);
		importIvaAccount               = new TextFieldEnhancer(outerWindow.model);
		importIvaAccountName           = new CodeTextField(40);
		intraIvaAccount                = new TextFieldEnhancer(outerWindow.model);
		intraIvaAccountName            = new CodeTextField(40);
		nationalReverseChargeAccount   = new TextFieldEnhancer(outerWindow.model);
		nationalReverseChargeAccountName = new CodeTextField(40);
		intraReverseChargeAccount      = new TextFieldEnhancer(outerWindow.model);
		intraReverseChargeAccountName  = new CodeTextField(40);
		importReverseChargeAccount     = new TextFieldEnhancer(outerWindow.model);
		importReverseChargeAccountName = new CodeTextField(40);
		journalCode                    = new IntegerField(2);
		journalName                    = new CodeTextField(30);
		invoicesConcept                = new IntegerField(3);
		invoicesConceptName            = new CodeTextField(15);
		creditNotesConcept             = new IntegerField(3);
		creditNotesConceptName         = new CodeTextField(15);
		// Prorrata field built with DecimalField(4, 2, false); it is bound to PRORRATA and carries
		// the only required check that applies in every mode.
		prorrataPercent                = new DecimalField(4, 2, false);
		registerEntriesCheck           = new BoundCheckBox("Registrar Asientos");
		registerPaymentsCheck          = new BoundCheckBox("Registrar Pagos");
		warnNumberingCheck             = new BoundCheckBox("Avisar si la Numeración es Incorrecta");
		recargoEquivalenciaCheck       = new BoundCheckBox("Empresa Sujeta a Recargo de Equivalencia");
		// These parameters are cached per company: a save commits and reconnects, which reloads them.
		setTransactional(true);
		setupFields();
		setupLayout();
	}

	private void setupFields() {
		Row row = getRecord();
		// CODIGO is bound with no field and then made the key column.
		row.addColumn("CODIGO");
		// The accounting columns are bound only when AccountingParams.isEnabled(). The fields still exist
		// either way, so setupLayout must apply the same check.
		if (AccountingParams.isEnabled()) {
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
		// These four columns are bound whether or not accounting is enabled, and setupLayout shows
		// their fields in every mode too.
		row.addColumn("REGPAG",       registerPaymentsCheck);
		row.addColumn("REQUIV",    recargoEquivalenciaCheck);
		row.addColumn("PRORRATA",          prorrataPercent);
		row.addColumn("AVINUMS",     warnNumberingCheck);
		setKeyColumns("CODIGO");

		String label = "Prorrata IVA Deducible";
		addRequiredCheck(prorrataPercent, label);

		if (AccountingParams.isEnabled()) {
			// With accounting enabled, each of the nine accounts gets replaceAccountInDataAccess
			// with its name field and label, followed by a required check under that label.
			label = "Cuenta Descuento Pronto Pago";
			AccountSupport.replaceAccountInDataAccess(this, discountAccount, discountAccountName, label);

			addRequiredCheck(discountAccount, label);

			label = "Cuenta Gastos Financieros";
			AccountSupport.replaceAccountInDataAccess(this, financeCostAccount, financeCostAccountName, label);

			addRequiredCheck(financeCostAccount, label);

			label = "Cuenta Retención Fiscal";
			AccountSupport.replaceAccountInDataAccess(this, withholdingAccount, withholdingAccountName, label);

			addRequiredCheck(withholdingAccount, label);

			label = "Cuenta IVA RECC";
			AccountSupport.replaceAccountInDataAccess(this, ivaReccAccount, ivaReccAccountName, label);

			addRequiredCheck(ivaReccAccount, label);

			label = "Cuenta IVA Importación";
			AccountSupport.replaceAccountInDataAccess(this, importIvaAccount, importIvaAccountName, label);

			addRequiredCheck(importIvaAccount, label);

			label = "Cuenta IVA Intracomunitario";
			AccountSupport.replaceAccountInDataAccess(this, intraIvaAccount, intraIvaAccountName, label);

			addRequiredCheck(intraIvaAccount, label);

			label = "Inversión Sujeto Pasivo Nacional";
			AccountSupport.replaceAccountInDataAccess(this, nationalReverseChargeAccount, nationalReverseChargeAccountName, label);

			addRequiredCheck(nationalReverseChargeAccount, label);

			label = "Inversión Sujeto Pasivo Importación";
			AccountSupport.replaceAccountInDataAccess(this, importReverseChargeAccount, importReverseChargeAccountName, label);

			addRequiredCheck(importReverseChargeAccount, label);

			label = "Inversión Sujeto Pasivo Intracomunitario";
			AccountSupport.replaceAccountInDataAccess(this, intraReverseChargeAccount, intraReverseChargeAccountName, label);

			addRequiredCheck(intraReverseChargeAccount, label);

			// The journal code is looked up in TDIARIOS and the two concepts in CONCONT, each also
			// with a required check.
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
		// Every isEnabled() test here mirrors one in setupFields: the thirteen gated fields are
		// shown only when bound, and the four ungated fields are always shown.
		FormPanel panel = new FormPanel();
		if (AccountingParams.isEnabled()) {
			panel.addLabeledPair("Diario:", journalCode, journalName);
			panel.addLabeledPair("Cuenta Retención Fiscal:", withholdingAccount, withholdingAccountName);
			panel.addLabeledPair("Cuenta Descuento Pronto Pago:", discountAccount, discountAccountName);
			panel.addLabeledPair("Cuenta Gastos Financieros:", financeCostAccount, financeCostAccountName);
			panel.addLabeledPair("Cuenta IVA R.E. Criterio Caja:", ivaReccAccount, ivaReccAccountName);
			panel.addLabeledPair("Cuenta IVA Importación:", importIvaAccount, importIvaAccountName);
			panel.addLabeledPair("Cuenta IVA Intracomunitario:", intraIvaAccount, intraIvaAccountName);
			panel.addVerticalSpace(8);
			panel.addLabeledPair("Inversión Sujeto Pasivo Nacional:", nationalReverseChargeAccount, nationalReverseChargeAccountName);
			// The '' labels act as ditto marks, repeating "Inversión Sujeto Pasivo" from the row
			// above.
			panel.addLabeledPair("''  Importación:", importReverseChargeAccount, importReverseChargeAccountName);
			panel.addLabeledPair("''  Intracomunitario:", intraReverseChargeAccount, intraReverseChargeAccountName);
			panel.addVerticalSpace(8);
			panel.addLabeledPair("Concepto Facturas:", invoicesConcept, invoicesConceptName);
			panel.addLabeledPair("Concepto Abonos:", creditNotesConcept, creditNotesConceptName);
		}
		// Prorrata is shown in every mode, placed between the gated concepts and the gated entry
		// check, with "%" after it.
		panel.addLabeledText("Prorrata IVA Deducible:", prorrataPercent, "%");
		if (AccountingParams.isEnabled()) {
			panel.addLabeledRow("", registerEntriesCheck);
		}
		panel.addLabeledRow("", registerPaymentsCheck);
		// Shown in every mode; whether it can be toggled is set after each load by
		// SoportadoCountTask.
		panel.addLabeledRow("", recargoEquivalenciaCheck);
		panel.addLabeledRow("", warnNumberingCheck);
		outerWindow.getContentPane().add(panel);
	}

	@Override
	public void onAfterLoad() throws SQLException {
		// The task's perform() counts IVASOP rows and enables recargoEquivalenciaCheck only for a
		// count of zero: with no rows the box can be changed, and with 3 rows it is disabled. This
		// panel is passed both as the task's target and as its MessageHandler.
		new SoportadoCountTask(this, this).execute();
	}
}
