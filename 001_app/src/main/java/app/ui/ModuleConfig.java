package app.ui;

/**
 * Edits one PARCYP row keyed by CODIGO. The module title decides which columns of that row are
 * bound.
 */
public class ModuleConfig extends FormWindow {
	private CodeTextField    journalCode      = new IntegerField(2);
	private CodeTextField    journalName      = new CodeTextField(30);
	private CodeTextField    cashConceptCode  = new IntegerField(3);
	private CodeTextField    cashConceptName  = new CodeTextField(15);
	private CodeTextField    bankConceptCode  = new IntegerField(3);
	private CodeTextField    bankConceptName  = new CodeTextField(15);
	private CodeTextField    cashAccount      = null;
	private CodeTextField    cashAccountName  = new CodeTextField(40);

	/**
	 * Configuration form for the journal and concepts of the module named by the title.
	 */
	public ModuleConfig(Application application, AccountingParams dataModel, String title) {
		super(application);
		// This is created here, not in the field initializer, because it needs the data model
		// passed to the constructor.
		cashAccount = new TextFieldEnhancer(dataModel);
		configure(title);
		buildLayout();
	}

	private void configure(String title) {
		ConfigForm form = new ConfigForm(this, "PARCYP", "Configuración " + title);
		// These parameters are cached per company: a save commits and reconnects, which reloads them.
		form.setTransactional(true);

		// The configuration columns are prefixed with the first letter of the title.
		char letter = title.charAt(0);
		Row row = form.getRecord();
		row.addColumn("CODIGO");
		row.addColumn(letter + "DIARIO", journalCode);
		row.addColumn(letter + "CONCAJ", cashConceptCode);
		row.addColumn(letter + "CONBAN", bankConceptCode);
		// This check must match the ones below and in buildLayout(), so the cash account field is
		// bound, labelled and shown together or not at all.
		if (AccountingParams.isEnabled()) {
			row.addColumn("CUENTACAJA", cashAccount);
		}
		form.setKeyColumns("CODIGO");

		String label = "Diario";
		form.addCheckedKeyPair(journalCode, journalName, "TDIARIOS", label);
		form.addRequiredCheck(journalCode, label);

		label = "Concepto Caja";
		form.addCheckedKeyPair(cashConceptCode, cashConceptName, "CONCONT", label);
		form.addRequiredCheck(cashConceptCode, label);

		label = "Concepto Banco";
		form.addCheckedKeyPair(bankConceptCode, bankConceptName, "CONCONT", label);
		form.addRequiredCheck(bankConceptCode, label);

		if (AccountingParams.isEnabled()) {
			label = "Cuenta Caja";
			AccountSupport.replaceAccountInDataAccess(form, cashAccount, cashAccountName, label);

			form.addRequiredCheck(cashAccount, label);
		}
	}

	private void buildLayout() {
		FormPanel panel = new FormPanel();
		panel.addLabeledPair("Diario:", journalCode, journalName);
		panel.addLabeledPair("Concepto Caja:", cashConceptCode, cashConceptName);
		panel.addLabeledPair("Concepto Banco:", bankConceptCode, bankConceptName);
		if (AccountingParams.isEnabled()) {
			panel.addVerticalSpace(4);
			panel.addLabeledPair("Cuenta Caja:", cashAccount, cashAccountName);
		}
		getContentPane().add(panel);
	}
}
