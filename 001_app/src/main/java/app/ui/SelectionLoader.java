/*
 * Cursor listener on the collections table; it refreshes the summary fields from the current row.
 */
package app.ui;

class SelectionLoader implements Runnable {

	final CollectionPanel owner;

	SelectionLoader(CollectionPanel owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.showCurrentRow();
	}
}
