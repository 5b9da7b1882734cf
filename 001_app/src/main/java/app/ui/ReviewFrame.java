/*
 * Builds the review window in a fixed order. The account field comes first because the header
 * form's constructor reads it, then the header, then the lines panel that links to the header. The
 * layout is built last and reads both.
 */
package app.ui;

public class ReviewFrame extends FormWindow {

	public ReviewFrame(Application application, AccountingParams params) {
		super(application);
		this.params = params;
		accountField = new TextFieldEnhancer(this.params);
		reviewForm = new ReviewAccountForm(this);
		entryLines = new ReviewLinesPanel(this);
		reviewForm.buildPanel();
		setResizable(true);
	}

	AccountingParams params;
	CodeTextField accountField;
	ReviewAccountForm reviewForm;
	ReviewLinesPanel entryLines;
}
