package app.ui;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import lib.util.MutableValue;

/**
 * Copia en un fichero el documento recibido del servidor en segundo plano.
 */
class FileTransfer implements Runnable {

	FileTransfer(DocumentForm owner, InputStream inputStream, File file, int size, boolean openAfter) {
		this.owner = owner;
		this.inputStream = inputStream;
		this.file = file;
		this.size = size;
		this.openAfter = openAfter;
	}

	@Override
	public void run() {
		MutableValue<Throwable> exception = new MutableValue<>();
		try {
			try {
				// The form is disabled on the event thread before the transfer starts.
				owner.setBusyLater(false);
				InputStream input = new ProgressInputStream(owner, inputStream, size);
				OutputStream output = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int count;
					// The progress stream reports end of stream when the user stops the transfer.
					while ((count = input.read(buffer, 0, buffer.length)) > 0)
						output.write(buffer, 0, count);
				} finally {
					output.close();
					input.close();
				}
			} finally {
				// Cerrar la conexión de transferencia
				if (owner.connection != null)
					owner.connection.close();
			}
		} catch (Exception e) {
			exception.setValue(e);
		} finally {
			// getConnection falls back to the main connection once the field is cleared.
			owner.connection = null;
			owner.updateProgress(0);
			// The result, including any error, is handed to the event thread.
			EventQueue.invokeLater(new OpenAfterDownload(this, exception));
		}
	}

	final DocumentForm owner;
	final InputStream inputStream;
	final File file;
	final int size;
	final boolean openAfter;

}
