/*
 * Grid refresh listener that recomputes the panel's total and earliest due date.
 */
package app.ui;

class TotalsUpdateTask implements Runnable {
	final RemittancePanel owner;

	TotalsUpdateTask(RemittancePanel owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.updateTotals();
	}
}
