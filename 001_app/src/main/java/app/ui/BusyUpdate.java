/*
 * Queues a call to the owner form's setActive with the stored flag, as setBusyLater does.
 */
package app.ui;

class BusyUpdate implements Runnable {

	BusyUpdate(DocumentForm owner, boolean enableWhenDone) {
		this.owner = owner;
		this.busy = enableWhenDone;
	}

	@Override
	public void run() {
		owner.setActive(busy);
	}

	private DocumentForm owner;
	private boolean busy;

}
