/*
 * A Runnable that reloads the owner form's record, prints any error, and always releases the
 * WaitOverlay it was given, even on failure.
 */
package app.ui;

class DeferredLoadTask implements Runnable {
	DeferredLoadTask(FieldBinding owner, WaitOverlay busy) {
		this.owner = owner;
		busyLock = busy;
	}

	@Override
	public void run() {
		try {
			owner.form.reloadRecord();
		} catch (Throwable t) {
			owner.form.printError(t);
		} finally {
			busyLock.release();
		}
	}

	final WaitOverlay busyLock;
	final FieldBinding owner;
}
