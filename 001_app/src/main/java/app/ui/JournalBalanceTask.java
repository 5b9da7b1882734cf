/*
 * Registered as an after-action of the entry form, it recomputes the imbalance label through
 * updateBalance.
 */
package app.ui;

class JournalBalanceTask extends BackgroundTask {

	final JournalEntryForm form;
	final EntryFrame app;

	JournalBalanceTask(JournalEntryForm form, MessageHandler errorHandler, EntryFrame app) {
		super(errorHandler);
		this.form = form;
		this.app = app;
	}

	@Override
	public void perform() {
		form.updateBalance();
	}
}
