package app.ui;

import java.awt.EventQueue;
import java.sql.SQLException;

import lib.util.MutableValue;

/**
 * Envía el documento elegido al servidor en segundo plano.
 */
class UploadWorker implements Runnable {

	UploadWorker(DocumentForm owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		MutableValue<Throwable> exception = new MutableValue<>();
		try {
			// Crear la conexión de transferencia con la tabla de ficheros y enviar el BLOB
			try {
				// The form is disabled on the event thread before the transfer starts.
				owner.setBusyLater(false);
				owner.openConnection();
				// The changes are committed through the transfer connection, which carries the
				// BLOB from ProgressInputStream.
				owner.saveChildren();
			} finally {
				// Cerrar la conexión de transferencia
				if (owner.connection != null)
					owner.connection.close();
			}
		} catch (SQLException e) {
			exception.setValue(e);
		} finally {
			// The field is always cleared, even if closing fails, so getConnection falls back to
			// the main connection.
			owner.connection = null;
			owner.updateProgress(0);
			// The result, including any error, is handed to the event thread.
			EventQueue.invokeLater(new RefreshAfterUpload(this, exception));
		}
	}

	final DocumentForm owner;

}
