package app.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Remittance settings, stored in the PARCYP row keyed by CODIGO. Every column is bound in every
 * mode, with no DataModel.isEnabled() check. This frame fills the outer window's content pane.
 */
class RemesasPanel extends QueryInternalFrame  {

	private TextField unpaidEffectsAccount;
	private TextField unpaidEffectsAccountName;
	private TextField discountedEffectsAccount;
	private TextField discountedEffectsAccountName;
	private TextField unpaidDebtAccount;
	private TextField unpaidDebtAccountName;
	private TextField effectsConcept;
	private TextField effectsConceptName;
	private TextField totalsConcept;
	private TextField totalsConceptName;
	private TextField paidEffectsConcept;
	private TextField paidEffectsConceptName;
	private TextField unpaidEffectsConcept;
	private TextField unpaidEffectsConceptName;
	private TextField reclaimedEffectsConcept;
	private TextField reclaimedEffectsConceptName;
	private TextField unpaidExpensesConcept;
	private TextField unpaidExpensesConceptName;
	private TextField reclaimedExpensesConcept;
	private TextField reclaimedExpensesConceptName;
	private TextField interestRetroAccount;
	private TextField interestRetroAccountName;
	private TextField interestRetroConcept;
	private TextField interestRetroConceptName;
	private TextField commissionsAccount;
	private TextField commissionsAccountName;
	private TextField commissionsUnpaidConcept;
	private TextField commissionsUnpaidConceptName;
	private TextField commissionsReclaimedConcept;
	private TextField commissionsReclaimedConceptName;
	private TextField mailAccount;
	private TextField mailAccountName;
	private TextField mailUnpaidConcept;
	private TextField mailUnpaidConceptName;
	private TextField mailReclaimedConcept;
	private TextField mailReclaimedConceptName;
	final RemittanceConfig outerWindow;

	RemesasPanel(RemittanceConfig parentWindow) {
		super(parentWindow, "PARCYP", "Configuración Remesas");
		outerWindow                = parentWindow;
		// The three effect accounts are AccountFields at the movement level. They are checked by
		// an AccountLevelValidator at that same level in setupFields.
		unpaidEffectsAccount       = new AccountField(outerWindow.movementLevel);
		unpaidEffectsAccountName   = new TextField(40);
		discountedEffectsAccount   = new AccountField(outerWindow.movementLevel);
		discountedEffectsAccountName = new TextField(40);
		unpaidDebtAccount          = new AccountField(outerWindow.movementLevel);
		unpaidDebtAccountName      = new TextField(40);
		effectsConcept             = new NumberField(3);
		effectsConceptName         = new TextField(15);
		totalsConcept              = new NumberField(3);
		totalsConceptName          = new TextField(15);
		paidEffectsConcept         = new NumberField(3);
		paidEffectsConceptName     = new TextField(15);
		unpaidEffectsConcept       = new NumberField(3);
		unpaidEffectsConceptName   = new TextField(15);
		reclaimedEffectsConcept    = new NumberField(3);
		reclaimedEffectsConceptName = new TextField(15);
		unpaidExpensesConcept      = new NumberField(3);
		unpaidExpensesConceptName  = new TextField(15);
		reclaimedExpensesConcept   = new NumberField(3);
		reclaimedExpensesConceptName = new TextField(15);
		// The interest, commissions and mail accounts are built from the movement level as well.
		// They are wired through AccountSupport.linkAccountField instead of a lookup and
		// validator.
		interestRetroAccount       = new TextFieldEnhancer(outerWindow.movementLevel);
		interestRetroAccountName   = new TextField(40);
		interestRetroConcept       = new NumberField(3);
		interestRetroConceptName   = new TextField(15);
		commissionsAccount         = new TextFieldEnhancer(outerWindow.movementLevel);
		commissionsAccountName     = new TextField(40);
		commissionsUnpaidConcept   = new NumberField(3);
		commissionsUnpaidConceptName = new TextField(15);
		commissionsReclaimedConcept = new NumberField(3);
		commissionsReclaimedConceptName = new TextField(15);
		mailAccount                = new TextFieldEnhancer(outerWindow.movementLevel);
		mailAccountName            = new TextField(40);
		mailUnpaidConcept          = new NumberField(3);
		mailUnpaidConceptName      = new TextField(15);
		mailReclaimedConcept       = new NumberField(3);
		mailReclaimedConceptName   = new TextField(15);
		setLoadOnOpen(true);
		setupFields();
		setupLayout();
	}

	private void setupFields() {
		Row row = getRow();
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
		setKeyColumn("CODIGO");

		// The lookup title gets a "Cuenta " prefix, while the validator receives the bare label.
		String label = "Efectos Impagados";
		addLookupField(unpaidEffectsAccount, unpaidEffectsAccountName, "CUENTAS", "Cuenta " + label);
		// These accounts get a validator in place of addFieldLabel. The validator carries the
		// label and the movement level it enforces.
		addValidatedField(unpaidEffectsAccount, new AccountLevelValidator(getOutput(), unpaidEffectsAccount, outerWindow.movementLevel, label));

		label = "Efectos Descontados";
		addLookupField(discountedEffectsAccount, discountedEffectsAccountName, "CUENTAS", "Cuenta " + label);
		addValidatedField(discountedEffectsAccount, new AccountLevelValidator(getOutput(), discountedEffectsAccount, outerWindow.movementLevel, label));

		label = "Deuda por Efectos Impagados";
		addLookupField(unpaidDebtAccount, unpaidDebtAccountName, "CUENTAS", "Cuenta " + label);
		addValidatedField(unpaidDebtAccount, new AccountLevelValidator(getOutput(), unpaidDebtAccount, outerWindow.movementLevel, label));

		label = "Concepto Efectos";
		addLookupField(effectsConcept, effectsConceptName, "CONCONT", label);
		addFieldLabel(effectsConcept, label);

		label = "Concepto Totales";
		addLookupField(totalsConcept, totalsConceptName, "CONCONT", label);
		addFieldLabel(totalsConcept, label);

		label = "Concepto Efectos Pagados";
		addLookupField(paidEffectsConcept, paidEffectsConceptName, "CONCONT", label);
		addFieldLabel(paidEffectsConcept, label);

		label = "Concepto Efectos Impagados";
		addLookupField(unpaidEffectsConcept, unpaidEffectsConceptName, "CONCONT", label);
		addFieldLabel(unpaidEffectsConcept, label);

		label = "Concepto Efectos Reclamados";
		addLookupField(reclaimedEffectsConcept, reclaimedEffectsConceptName, "CONCONT", label);
		addFieldLabel(reclaimedEffectsConcept, label);

		label = "Concepto Gastos Impagado";
		addLookupField(unpaidExpensesConcept, unpaidExpensesConceptName, "CONCONT", label);
		addFieldLabel(unpaidExpensesConcept, label);

		label = "Concepto Gastos Reclamado";
		addLookupField(reclaimedExpensesConcept, reclaimedExpensesConceptName, "CONCONT", label);
		addFieldLabel(reclaimedExpensesConcept, label);

		// This account gets only linkAccountField, with no addFieldLabel call after it. The same
		// holds for the commissions and mail accounts below.
		label = "Cuenta Retrocesión Intereses";
		AccountSupport.linkAccountField(this, interestRetroAccount, interestRetroAccountName, label);

		label = "Concepto Retrocesión Intereses";
		addLookupField(interestRetroConcept, interestRetroConceptName, "CONCONT", label);
		addFieldLabel(interestRetroConcept, label);

		label = "Cuenta Gastos Comisiones";
		AccountSupport.linkAccountField(this, commissionsAccount, commissionsAccountName, label);

		label = "Concepto Comisiones Impagado";
		addLookupField(commissionsUnpaidConcept, commissionsUnpaidConceptName, "CONCONT", label);
		addFieldLabel(commissionsUnpaidConcept, label);

		label = "Concepto Comisiones Reclamado";
		addLookupField(commissionsReclaimedConcept, commissionsReclaimedConceptName, "CONCONT", label);
		addFieldLabel(commissionsReclaimedConcept, label);

		label = "Cuenta Gastos Correo";
		AccountSupport.linkAccountField(this, mailAccount, mailAccountName, label);

		label = "Concepto Correo Impagado";
		addLookupField(mailUnpaidConcept, mailUnpaidConceptName, "CONCONT", label);
		addFieldLabel(mailUnpaidConcept, label);

		label = "Concepto Correo Reclamado";
		addLookupField(mailReclaimedConcept, mailReclaimedConceptName, "CONCONT", label);
		addFieldLabel(mailReclaimedConcept, label);
	}

	private void setupLayout() {
		FormPanel unpaidEffectsPanel = new FormPanel(FormPanel.anchorNorthEast);
		unpaidEffectsPanel.setBorder(new LineBorder());
		unpaidEffectsPanel.addLabeledPair("Cuenta Efectos Impagados:", unpaidEffectsAccount, unpaidEffectsAccountName);
		unpaidEffectsPanel.addLabeledPair("Efectos Descontados:", discountedEffectsAccount, discountedEffectsAccountName);
		unpaidEffectsPanel.addLabeledPair("Deuda por Efectos Descontados:", unpaidDebtAccount, unpaidDebtAccountName);

		FormPanel conceptsPanel = new FormPanel();
		conceptsPanel.setBorder(new LineBorder());
		conceptsPanel.addLabeledPair("Concepto Efectos:",  effectsConcept, effectsConceptName);
		conceptsPanel.addLabeledPair("Concepto Totales:", totalsConcept, totalsConceptName);
		conceptsPanel.addLabeledPair("Efectos Pagados:", paidEffectsConcept, paidEffectsConceptName);

		FormPanel unpaidDetailPanel = new FormPanel();
		unpaidDetailPanel.setBorder(new LineBorder());
		unpaidDetailPanel.addLabeledPair("Efectos Impagados:", unpaidEffectsConcept, unpaidEffectsConceptName);
		unpaidDetailPanel.addLabeledPair("Efectos Reclamados:", reclaimedEffectsConcept, reclaimedEffectsConceptName);
		unpaidDetailPanel.addLabeledPair("Gastos Impagado:", unpaidExpensesConcept, unpaidExpensesConceptName);
		unpaidDetailPanel.addLabeledPair("Gastos Reclamado:", reclaimedExpensesConcept, reclaimedExpensesConceptName);

		// The concepts panel sits at the west edge, and the unpaid detail panel fills the
		// remaining centre.
		JPanel detailPanel = new JPanel(new BorderLayout());
		detailPanel.add(conceptsPanel, BorderLayout.WEST);
		detailPanel.add(unpaidDetailPanel, BorderLayout.CENTER);

		FormPanel interestPanel = new FormPanel(FormPanel.anchorNorthEast);
		interestPanel.setBorder(new LineBorder());
		interestPanel.addLabeledPair("Cuenta Retrocesión Intereses:", interestRetroAccount, interestRetroAccountName);
		interestPanel.addLabeledPair("Concepto:", interestRetroConcept, interestRetroConceptName);

		FormPanel commissionsPanel = new FormPanel(FormPanel.anchorNorthEast);
		commissionsPanel.setBorder(new LineBorder());
		commissionsPanel.addLabeledPair("Cuenta Gastos Comisiones:", commissionsAccount, commissionsAccountName);
		// The unpaid and reclaimed concepts share one labelled line. The order of these calls sets
		// their order on screen.
		commissionsPanel.addLabeledField("Concepto Impagado:", commissionsUnpaidConcept);
		commissionsPanel.addComponent(commissionsUnpaidConceptName);
		commissionsPanel.addText(" Reclamado:");
		commissionsPanel.addComponent(commissionsReclaimedConcept);
		commissionsPanel.addComponent(commissionsReclaimedConceptName);

		FormPanel mailPanel = new FormPanel(FormPanel.anchorNorthEast);
		mailPanel.setBorder(new LineBorder());
		mailPanel.addLabeledPair("Cuenta Gastos Correo:", mailAccount, mailAccountName);
		// This uses the same single-line layout as the commissions panel, so keep the two in step.
		mailPanel.addLabeledField("Concepto Impagado:", mailUnpaidConcept);
		mailPanel.addComponent(mailUnpaidConceptName);
		mailPanel.addText(" Reclamado:");
		mailPanel.addComponent(mailReclaimedConcept);
		mailPanel.addComponent(mailReclaimedConceptName);

		SplitPanel splitPanel = new SplitPanel(true);
		splitPanel.add(unpaidEffectsPanel);
		splitPanel.add(detailPanel);
		splitPanel.add(interestPanel);
		splitPanel.add(commissionsPanel);
		splitPanel.add(mailPanel, 1);
		// The split panel goes into the outer window, not into this frame.
		outerWindow.getContentPane().add(splitPanel);
	}
}
