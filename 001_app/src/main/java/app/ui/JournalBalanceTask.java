package app.ui;

/**
 * Update task that recomputes the entry form's imbalance label.
 */
class JournalBalanceTask extends BackgroundTask {

	final JournalEntryForm form;
	final JournalEntryList app;

	JournalBalanceTask(JournalEntryForm form, MessageHandler errorHandler, JournalEntryList app) {
		super(errorHandler);
		this.form = form;
		this.app = app;
	}

	@Override
	public void runTask() {
		form.updateBalance();
	}
}
