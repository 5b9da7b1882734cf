/*
 * Runs on the event queue after an upload: it reactivates the form, then reports the captured
 * error or reloads the current row in the grid.
 */
package app.ui;

import lib.util.MutableValue;

class RefreshAfterUpload implements Runnable {

	final MutableValue<Throwable> exception;

	RefreshAfterUpload(UploadWorker owner, MutableValue<Throwable> exception) {
		this.owner = owner;
		this.exception = exception;
	}

	@Override
	public void run() {
		owner.owner.setActive(true);
		// The cancelled flag stays true unless canClear interrupted the transfer, so an
		// interrupted upload reports nothing and reloads nothing.
		if (owner.owner.cancelled && exception.getValue() != null) {
			owner.owner.cancelWith(exception.getValue());
			return;
		}
		// Actualizar la fila en la tabla
		if (owner.owner.cancelled) {
			Row currentRow = owner.owner.getKeyRecord();
			owner.owner.getTable().reloadAt(currentRow);
		}
	}

	private UploadWorker owner;

}
