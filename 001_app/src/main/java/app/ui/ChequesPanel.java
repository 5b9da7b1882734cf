/*
 * Edits the cheque and promissory-note settings held in the PARCYP row keyed by CODIGO: two
 * account codes and two concept codes, each shown beside a name field. The constructor builds
 * every field, then setupFields binds the codes to columns and attaches lookups and checks, and
 * setupLayout places them in the outer window's content pane. Account fields are sized and
 * validated by the movement level that ChequeBookConfig reads before it creates this panel.
 */
package app.ui;

class ChequesPanel extends ConfigForm  {

	private CodeTextField payableProviderAccount;
	private CodeTextField payableProviderAccountName;
	private CodeTextField payableCreditorAccount;
	private CodeTextField payableCreditorAccountName;
	private CodeTextField chequeConcept;
	private CodeTextField chequeConceptName;
	private CodeTextField promissoryNoteConcept;
	private CodeTextField promissoryNoteConceptName;
	/**
	 * Gives the movement level used for the account fields and the content pane that receives the
	 * layout; it is assigned before any field is built because those fields read it.
	 */
	final ChequeBookConfig outerWindow;

	ChequesPanel(ChequeBookConfig parentWindow) {
		super(parentWindow, "PARCYP", "Configuración Cheques y Pagarés");
		outerWindow                = parentWindow;
		// Both account fields are sized by the movement level, the same value later given to their
		// AccountLevelValidator, so field width and validated level come from one source.
		payableProviderAccount     = new ZeroPaddedField(outerWindow.movementLevel);
		payableProviderAccountName = new CodeTextField(40);
		payableCreditorAccount     = new ZeroPaddedField(outerWindow.movementLevel);
		payableCreditorAccountName = new CodeTextField(40);
		chequeConcept              = new IntegerField(3);
		chequeConceptName          = new CodeTextField(15);
		promissoryNoteConcept      = new IntegerField(3);
		promissoryNoteConceptName  = new CodeTextField(15);
		// These parameters are cached per company: a save commits and reconnects, which reloads them.
		setTransactional(true);
		setupFields();
		setupLayout();
	}

	private void setupFields() {
		Row row = getRecord();
		// CODIGO is bound with no field and then made the key column, so it selects the row being
		// edited rather than being shown.
		row.addColumn("CODIGO");
		row.addColumn("TCUEPRO", payableProviderAccount);
		row.addColumn("TCUEACR", payableCreditorAccount);
		row.addColumn("PCONCHE", chequeConcept);
		row.addColumn("PCONPAG", promissoryNoteConcept);
		setKeyColumns("CODIGO");

		String label = "Efectos a Pagar Proveedor";
		addCheckedKeyPair(payableProviderAccount, payableProviderAccountName, "CUENTAS", "Cuenta " + label);
		// The validator gets the form output, the field and the movement level, and its result is
		// shown for this field; its label is the lookup label without the "Cuenta " prefix.
		showResultFor(payableProviderAccount, new AccountLevelValidator(getOutput(), payableProviderAccount, outerWindow.movementLevel, label));

		label = "Efectos a Pagar Acreedor";
		addCheckedKeyPair(payableCreditorAccount, payableCreditorAccountName, "CUENTAS", "Cuenta " + label);
		showResultFor(payableCreditorAccount, new AccountLevelValidator(getOutput(), payableCreditorAccount, outerWindow.movementLevel, label));

		label = "Concepto Cheque";
		addCheckedKeyPair(chequeConcept, chequeConceptName, "CONCONT", label);
		// Concept codes are looked up in CONCONT and also get a required check under the same
		// label.
		addRequiredCheck(chequeConcept, label);

		label = "Concepto Pagaré";
		addCheckedKeyPair(promissoryNoteConcept, promissoryNoteConceptName, "CONCONT", label);
		addRequiredCheck(promissoryNoteConcept, label);
	}

	private void setupLayout() {
		FormPanel panel = new FormPanel();
		panel.addLabeledPair("Cuenta Efectos a Pagar Proveedor:", payableProviderAccount, payableProviderAccountName);
		panel.addLabeledPair("Efectos a Pagar Acreedor:", payableCreditorAccount, payableCreditorAccountName);
		panel.addLabeledPair("Concepto Cheque:",  chequeConcept, chequeConceptName);
		panel.addLabeledPair("Concepto Pagaré:", promissoryNoteConcept, promissoryNoteConceptName);
		// The panel goes into the outer window's content pane, not into this form.
		outerWindow.getContentPane().add(panel);
	}
}
