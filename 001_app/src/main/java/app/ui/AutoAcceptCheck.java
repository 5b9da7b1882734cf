/*
 * Runs after the same-name accounts table refreshes and clicks the accept button when that table
 * has no selectors.
 */
package app.ui;

class AutoAcceptCheck implements Runnable {
	final SameNameAccountsDialog owner;

	AutoAcceptCheck(SameNameAccountsDialog owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (!owner.accountTable.hasSelectors()) {
			owner.acceptButton.doClick();
		}
	}
}
