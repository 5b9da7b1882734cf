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
		// The query form's constructor reads accountField, and entryLines links to queryForm, so
		// they are built in this order; buildPanel then reads accountField and entryLines.
		queryForm.buildPanel();
		setResizable(true);
	}
}
