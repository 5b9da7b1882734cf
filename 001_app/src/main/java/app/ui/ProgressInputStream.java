package app.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream wrapper used to show download/upload progress.
 */
class ProgressInputStream extends InputStream {

	/**
	 * Create a progress input stream as a wrapper of the
	 * given input stream for download progress.
	 */
	ProgressInputStream(DocumentForm barOwner, InputStream inputStream, int totalState) {
		owner = barOwner;
		// Setting the flag to true lets reads pass through; canCancel sets it to false to end the
		// stream early.
		owner.cancelled = true;
		this.stream = inputStream;
		owner.setProgress("Recibiendo Documento", totalState);
	}

	/**
	 * Create a new input stream for reading the given file.
	 */
	ProgressInputStream(DocumentForm barOwner, File file) throws FileNotFoundException {
		owner = barOwner;
		owner.cancelled = true;
		stream = new FileInputStream(file);
		// The cast is exact because chooseFileToUpload rejects files over 2147483647 bytes.
		owner.setProgress("Enviando Documento", (int)file.length());
	}

	@Override
	public int read() throws IOException {
		int currentValue = stream.read();
		// A single byte counts as 1, and end of stream as -1.
		reportProgress(currentValue == -1 ? -1: 1);
		// When the flag is false, -1 is returned whatever was read, so the reader sees end of
		// stream.
		return owner.cancelled ? currentValue : -1;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int currentValue = stream.read(buffer, offset, length);
		reportProgress(currentValue);
		return owner.cancelled ? currentValue : -1;
	}

	private void reportProgress(int value) {
		state += value;
		long currentTime = System.currentTimeMillis();
		// Updates are sent at most every 250 ms; calls inside that window are dropped, including
		// the end-of-stream one.
		if (currentTime - lastUpdate > UPDATE_INTERVAL) {
			lastUpdate = currentTime;
			// End of stream reports 0, which clears the bar's text.
			owner.updateProgress(value == -1 ? 0 : state);
		}
	}

	@Override
	public void close() throws IOException {
		stream.close();
	}

	private static final long UPDATE_INTERVAL = 250; // intervalo en milisegundos entre actualizaciones

	final DocumentForm owner;
	private InputStream stream;
	private int state;
	private long lastUpdate;

}
