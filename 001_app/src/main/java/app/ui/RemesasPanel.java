/*
 * Builds the remittance settings editor: three effect accounts, three further accounts for
 * interest retrocession, commission expenses and mail expenses, and twelve concept codes, each
 * with a companion name field. The constructor creates all fields, sized by the movement level
 * that RemittanceConfig reads before creating this panel. setupFields then binds the codes to
 * columns and attaches lookups and checks, and setupLayout groups them into bordered panels
 * stacked in a StackPanel. The first three accounts are checked against CUENTAS with a level
 * validator; the last three go through AccountSupport.replaceAccountInDataAccess instead.
 */
package app.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Remittance settings, stored in the PARCYP row keyed by CODIGO. Every column is bound in every
 * mode, with no AccountingParams.isEnabled() check. This frame fills the outer window's content pane.
 */
class RemesasPanel extends ConfigForm  {

	/**
	 * Each code field has a companion name field; only the code fields are bound to PARCYP
	 * columns, while the name fields are only passed to the lookup set-up in setupFields and
	 * placed beside their codes in setupLayout.
	 */
	private CodeTextField unpaidEffectsAccount;
	private CodeTextField unpaidEffectsAccountName;
	private CodeTextField discountedEffectsAccount;
	private CodeTextField discountedEffectsAccountName;
	private CodeTextField unpaidDebtAccount;
	private CodeTextField unpaidDebtAccountName;
	private CodeTextField effectsConcept;
	private CodeTextField effectsConceptName;
	private CodeTextField totalsConcept;
	private CodeTextField totalsConceptName;
	private CodeTextField paidEffectsConcept;
	private CodeTextField paidEffectsConceptName;
	private CodeTextField unpaidEffectsConcept;
	private CodeTextField unpaidEffectsConceptName;
	private CodeTextField reclaimedEffectsConcept;
	private CodeTextField reclaimedEffectsConceptName;
	private CodeTextField unpaidExpensesConcept;
	private CodeTextField unpaidExpensesConceptName;
	private CodeTextField reclaimedExpensesConcept;
	private CodeTextField reclaimedExpensesConceptName;
	/**
	 * These three accounts use TextFieldEnhancer rather than ZeroPaddedField and are wired through
	 * AccountSupport.replaceAccountInDataAccess instead of addCheckedKeyPair with a level
	 * validator.
	 */
	private CodeTextField interestRetroAccount;
	private CodeTextField interestRetroAccountName;
	private CodeTextField interestRetroConcept;
	private CodeTextField interestRetroConceptName;
	private CodeTextField commissionsAccount;
	private CodeTextField commissionsAccountName;
	private CodeTextField commissionsUnpaidConcept;
	private CodeTextField commissionsUnpaidConceptName;
	private CodeTextField commissionsReclaimedConcept;
	private CodeTextField commissionsReclaimedConceptName;
	private CodeTextField mailAccount;
	private CodeTextField mailAccountName;
	private CodeTextField mailUnpaidConcept;
	private CodeTextField mailUnpaidConceptName;
	private CodeTextField mailReclaimedConcept;
	private CodeTextField mailReclaimedConceptName;
	/**
	 * Supplies movementLevel, which sizes every account field, and the content pane that receives
	 * the stacked layout; it is final and set first because everything after it reads it.
	 */
	final RemittanceConfig outerWindow;

	/**
	 * super must run first; outerWindow is then assigned before any field is built, since every
	 * account field reads outerWindow.movementLevel. All fields must exist before setupFields and
	 * setupLayout, which use each of them.
	 */
	RemesasPanel(RemittanceConfig parentWindow) {
		super(parentWindow, "PARCYP", "Configuración Remesas");
		outerWindow                = parentWindow;
		unpaidEffectsAccount       = new ZeroPaddedField(outerWindow.movementLevel);
		unpaidEffectsAccountName   = new CodeTextField(40);
		discountedEffectsAccount   = new ZeroPaddedField(outerWindow.movementLevel);
		discountedEffectsAccountName = new CodeTextField(40);
		unpaidDebtAccount          = new ZeroPaddedField(outerWindow.movementLevel);
		unpaidDebtAccountName      = new CodeTextField(40);
		effectsConcept             = new IntegerField(3);
		effectsConceptName         = new CodeTextField(15);
		totalsConcept              = new IntegerField(3);
		totalsConceptName          = new CodeTextField(15);
		paidEffectsConcept         = new IntegerField(3);
		paidEffectsConceptName     = new CodeTextField(15);
		unpaidEffectsConcept       = new IntegerField(3);
		unpaidEffectsConceptName   = new CodeTextField(15);
		reclaimedEffectsConcept    = new IntegerField(3);
		reclaimedEffectsConceptName = new CodeTextField(15);
		unpaidExpensesConcept      = new IntegerField(3);
		unpaidExpensesConceptName  = new CodeTextField(15);
		reclaimedExpensesConcept   = new IntegerField(3);
		reclaimedExpensesConceptName = new CodeTextField(15);
		interestRetroAccount       = new TextFieldEnhancer(outerWindow.movementLevel);
		interestRetroAccountName   = new CodeTextField(40);
		interestRetroConcept       = new IntegerField(3);
		interestRetroConceptName   = new CodeTextField(15);
		commissionsAccount         = new TextFieldEnhancer(outerWindow.movementLevel);
		commissionsAccountName     = new CodeTextField(40);
		commissionsUnpaidConcept   = new IntegerField(3);
		commissionsUnpaidConceptName = new CodeTextField(15);
		commissionsReclaimedConcept = new IntegerField(3);
		commissionsReclaimedConceptName = new CodeTextField(15);
		mailAccount                = new TextFieldEnhancer(outerWindow.movementLevel);
		mailAccountName            = new CodeTextField(40);
		mailUnpaidConcept          = new IntegerField(3);
		mailUnpaidConceptName      = new CodeTextField(15);
		mailReclaimedConcept       = new IntegerField(3);
		mailReclaimedConceptName   = new CodeTextField(15);
		// These parameters are cached per company: a save commits and reconnects, which reloads them.
		setTransactional(true);
		setupFields();
		setupLayout();
	}

	private void setupFields() {
		Row row = getRecord();
		// CODIGO is bound with no field and then made the key column, so it selects the row rather
		// than being edited; the other eighteen columns each bind one code field.
		row.addColumn("CODIGO");
		row.addColumn("RCUEFIMP",  unpaidEffectsAccount);
		row.addColumn("RCUEFDES",  discountedEffectsAccount);
		row.addColumn("RCUDEFDES", unpaidDebtAccount);
		row.addColumn("RCONEFE",   effectsConcept);
		row.addColumn("RCONTOT",   totalsConcept);
		row.addColumn("RCONEFPAG", paidEffectsConcept);
		row.addColumn("RCONEFIMP", unpaidEffectsConcept);
		row.addColumn("RCONEFREC", reclaimedEffectsConcept);
		row.addColumn("RCONGASIMP", unpaidExpensesConcept);
		row.addColumn("RCONGASREC", reclaimedExpensesConcept);
		row.addColumn("RCUENTARET", interestRetroAccount);
		row.addColumn("RCONRETINT",  interestRetroConcept);
		row.addColumn("RCUENTACOM", commissionsAccount);
		row.addColumn("RCONCOMIMP", commissionsUnpaidConcept);
		row.addColumn("RCONCOMREC", commissionsReclaimedConcept);
		row.addColumn("RCUENTACOR", mailAccount);
		row.addColumn("RCONCORIMP", mailUnpaidConcept);
		row.addColumn("RCONCORREC", mailReclaimedConcept);
		setKeyColumns("CODIGO");

		// The first three accounts share one pattern: a CUENTAS lookup labelled "Cuenta " plus the
		// label, then an AccountLevelValidator built from the form output, the field and the
		// movement level, whose result is shown for that field.
		String label = "Efectos Impagados";
		addCheckedKeyPair(unpaidEffectsAccount, unpaidEffectsAccountName, "CUENTAS", "Cuenta " + label);
		showResultFor(unpaidEffectsAccount, new AccountLevelValidator(getOutput(), unpaidEffectsAccount, outerWindow.movementLevel, label));

		label = "Efectos Descontados";
		addCheckedKeyPair(discountedEffectsAccount, discountedEffectsAccountName, "CUENTAS", "Cuenta " + label);
		showResultFor(discountedEffectsAccount, new AccountLevelValidator(getOutput(), discountedEffectsAccount, outerWindow.movementLevel, label));

		label = "Deuda por Efectos Impagados";
		addCheckedKeyPair(unpaidDebtAccount, unpaidDebtAccountName, "CUENTAS", "Cuenta " + label);
		showResultFor(unpaidDebtAccount, new AccountLevelValidator(getOutput(), unpaidDebtAccount, outerWindow.movementLevel, label));

		// Concept codes are looked up in CONCONT and also get a required check under the same
		// label; all twelve concepts follow this pattern.
		label = "Concepto Efectos";
		addCheckedKeyPair(effectsConcept, effectsConceptName, "CONCONT", label);
		addRequiredCheck(effectsConcept, label);

		label = "Concepto Totales";
		addCheckedKeyPair(totalsConcept, totalsConceptName, "CONCONT", label);
		addRequiredCheck(totalsConcept, label);

		label = "Concepto Efectos Pagados";
		addCheckedKeyPair(paidEffectsConcept, paidEffectsConceptName, "CONCONT", label);
		addRequiredCheck(paidEffectsConcept, label);

		label = "Concepto Efectos Impagados";
		addCheckedKeyPair(unpaidEffectsConcept, unpaidEffectsConceptName, "CONCONT", label);
		addRequiredCheck(unpaidEffectsConcept, label);

		label = "Concepto Efectos Reclamados";
		addCheckedKeyPair(reclaimedEffectsConcept, reclaimedEffectsConceptName, "CONCONT", label);
		addRequiredCheck(reclaimedEffectsConcept, label);

		label = "Concepto Gastos Impagado";
		addCheckedKeyPair(unpaidExpensesConcept, unpaidExpensesConceptName, "CONCONT", label);
		addRequiredCheck(unpaidExpensesConcept, label);

		label = "Concepto Gastos Reclamado";
		addCheckedKeyPair(reclaimedExpensesConcept, reclaimedExpensesConceptName, "CONCONT", label);
		addRequiredCheck(reclaimedExpensesConcept, label);

		// For the last three accounts only replaceAccountInDataAccess is called, with the field,
		// its name field and the label; label is reassigned right after, so its value matters only
		// for that call.
		label = "Cuenta Retrocesión Intereses";
		AccountSupport.replaceAccountInDataAccess(this, interestRetroAccount, interestRetroAccountName, label);

		label = "Concepto Retrocesión Intereses";
		addCheckedKeyPair(interestRetroConcept, interestRetroConceptName, "CONCONT", label);
		addRequiredCheck(interestRetroConcept, label);

		label = "Cuenta Gastos Comisiones";
		AccountSupport.replaceAccountInDataAccess(this, commissionsAccount, commissionsAccountName, label);

		label = "Concepto Comisiones Impagado";
		addCheckedKeyPair(commissionsUnpaidConcept, commissionsUnpaidConceptName, "CONCONT", label);
		addRequiredCheck(commissionsUnpaidConcept, label);

		label = "Concepto Comisiones Reclamado";
		addCheckedKeyPair(commissionsReclaimedConcept, commissionsReclaimedConceptName, "CONCONT", label);
		addRequiredCheck(commissionsReclaimedConcept, label);

		label = "Cuenta Gastos Correo";
		AccountSupport.replaceAccountInDataAccess(this, mailAccount, mailAccountName, label);

		label = "Concepto Correo Impagado";
		addCheckedKeyPair(mailUnpaidConcept, mailUnpaidConceptName, "CONCONT", label);
		addRequiredCheck(mailUnpaidConcept, label);

		label = "Concepto Correo Reclamado";
		addCheckedKeyPair(mailReclaimedConcept, mailReclaimedConceptName, "CONCONT", label);
		addRequiredCheck(mailReclaimedConcept, label);
	}

	/**
	 * Builds five blocks and stacks them: effect accounts, the concepts side by side, interest
	 * retrocession, commissions and mail. The blocks that hold account rows use
	 * FormPanel.anchorNorthEast, and every block gets a LabeledBorder.
	 */
	private void setupLayout() {
		FormPanel unpaidEffectsPanel = new FormPanel(FormPanel.anchorNorthEast);
		unpaidEffectsPanel.setBorder(new LabeledBorder());
		unpaidEffectsPanel.addLabeledPair("Cuenta Efectos Impagados:", unpaidEffectsAccount, unpaidEffectsAccountName);
		unpaidEffectsPanel.addLabeledPair("Efectos Descontados:", discountedEffectsAccount, discountedEffectsAccountName);
		unpaidEffectsPanel.addLabeledPair("Deuda por Efectos Descontados:", unpaidDebtAccount, unpaidDebtAccountName);

		FormPanel conceptsPanel = new FormPanel();
		conceptsPanel.setBorder(new LabeledBorder());
		conceptsPanel.addLabeledPair("Concepto Efectos:",  effectsConcept, effectsConceptName);
		conceptsPanel.addLabeledPair("Concepto Totales:", totalsConcept, totalsConceptName);
		conceptsPanel.addLabeledPair("Efectos Pagados:", paidEffectsConcept, paidEffectsConceptName);

		FormPanel unpaidDetailPanel = new FormPanel();
		unpaidDetailPanel.setBorder(new LabeledBorder());
		unpaidDetailPanel.addLabeledPair("Efectos Impagados:", unpaidEffectsConcept, unpaidEffectsConceptName);
		unpaidDetailPanel.addLabeledPair("Efectos Reclamados:", reclaimedEffectsConcept, reclaimedEffectsConceptName);
		unpaidDetailPanel.addLabeledPair("Gastos Impagado:", unpaidExpensesConcept, unpaidExpensesConceptName);
		unpaidDetailPanel.addLabeledPair("Gastos Reclamado:", reclaimedExpensesConcept, reclaimedExpensesConceptName);

		// BorderLayout gives conceptsPanel its preferred width on the west and lets
		// unpaidDetailPanel take the remaining width in the centre.
		JPanel detailPanel = new JPanel(new BorderLayout());
		detailPanel.add(conceptsPanel, BorderLayout.WEST);
		detailPanel.add(unpaidDetailPanel, BorderLayout.CENTER);

		FormPanel interestPanel = new FormPanel(FormPanel.anchorNorthEast);
		interestPanel.setBorder(new LabeledBorder());
		interestPanel.addLabeledPair("Cuenta Retrocesión Intereses:", interestRetroAccount, interestRetroAccountName);
		interestPanel.addLabeledPair("Concepto:", interestRetroConcept, interestRetroConceptName);

		FormPanel commissionsPanel = new FormPanel(FormPanel.anchorNorthEast);
		commissionsPanel.setBorder(new LabeledBorder());
		commissionsPanel.addLabeledPair("Cuenta Gastos Comisiones:", commissionsAccount, commissionsAccountName);
		// The unpaid concept gets the "Concepto Impagado:" label, then its name, the " Reclamado:"
		// text and the reclaimed concept and its name are added after it, so both concepts share
		// the one label; the mail block below repeats this.
		commissionsPanel.addLabeledField("Concepto Impagado:", commissionsUnpaidConcept);
		commissionsPanel.addComponent(commissionsUnpaidConceptName);
		commissionsPanel.addText(" Reclamado:");
		commissionsPanel.addComponent(commissionsReclaimedConcept);
		commissionsPanel.addComponent(commissionsReclaimedConceptName);

		FormPanel mailPanel = new FormPanel(FormPanel.anchorNorthEast);
		mailPanel.setBorder(new LabeledBorder());
		mailPanel.addLabeledPair("Cuenta Gastos Correo:", mailAccount, mailAccountName);
		mailPanel.addLabeledField("Concepto Impagado:", mailUnpaidConcept);
		mailPanel.addComponent(mailUnpaidConceptName);
		mailPanel.addText(" Reclamado:");
		mailPanel.addComponent(mailReclaimedConcept);
		mailPanel.addComponent(mailReclaimedConceptName);

		// Blocks are added in display order; mailPanel alone is added with the extra argument 1.
		StackPanel splitPanel = new StackPanel(true);
		splitPanel.add(unpaidEffectsPanel);
		splitPanel.add(detailPanel);
		splitPanel.add(interestPanel);
		splitPanel.add(commissionsPanel);
		splitPanel.add(mailPanel, 1);
		// The stack fills the outer window's content pane, not this form.
		outerWindow.getContentPane().add(splitPanel);
	}
}
