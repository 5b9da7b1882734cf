/*
 * Runnable that makes the collection panel recompute its total whenever it runs.
 */
package app.ui;

class ClientPaymentTotalUpdater implements Runnable {

	final CollectionPanel owner;

	ClientPaymentTotalUpdater(CollectionPanel owner) {
		this.owner = owner;
	}

	@Override
	public void run() { owner.updateTotal(); }
}
