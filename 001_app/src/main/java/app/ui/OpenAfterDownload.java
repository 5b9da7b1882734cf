package app.ui;

import java.awt.Desktop;

import lib.util.MutableValue;

class OpenAfterDownload implements Runnable {

	OpenAfterDownload(FileTransfer owner, MutableValue<Throwable> exception) {
		this.owner = owner;
		this.exception = exception;
	}

	@Override
	public void run() {
		// Activar el formulario
		owner.owner.setActive(true);
		// Obtener cualquier problema con el servidor
		if (owner.owner.cancelled && exception.getValue() != null) {
			owner.owner.cancelWith(exception.getValue());
			return;
		}
		// Abrir el documento descargado si se ha pedido
		if (owner.owner.cancelled && owner.openAfter) {
			try {
				// Abrir el documento con la aplicación asociada
				Desktop.getDesktop().open(owner.file);
			} catch (Exception e) {
				owner.owner.cancelWith(e);
			}
		}
	}

	final MutableValue<Throwable> exception;
	private FileTransfer owner;

}
