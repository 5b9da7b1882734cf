/*
 * Grid cursor listener that refreshes the panel's summary fields for the current row.
 */
package app.ui;

class SelectionChangeTask implements Runnable {
	final RemittancePanel owner;

	SelectionChangeTask(RemittancePanel owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.showCurrentRow();
	}
}
