package app.ui;

/**
 * Window that lists entry lines for one account.
 */
public class LedgerFrame extends FormWindow {

	AccountingParams params;
	CodeTextField accountField;
	AccountQueryForm queryForm;
	LedgerEntryLinesPanel entryLines;

	public LedgerFrame(Application application, AccountingParams params) {
		super(application);
		this.params = params;
		accountField = new TextFieldEnhancer(this.params);
		queryForm = new AccountQueryForm(this);
		entryLines = new LedgerEntryLinesPanel(this);
		// accountField and entryLines must already exist here. The query form's constructor and
		// buildPanel both read them.
		queryForm.buildPanel();
		setResizable(true);
	}
}
