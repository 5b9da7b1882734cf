package app.ui;

class TotalUpdater4 implements Runnable {

	final CollectionPanel owner;

	TotalUpdater4(CollectionPanel owner) {
		this.owner = owner;
	}

	@Override
	public void run() { owner.updateTotal(); }
}
