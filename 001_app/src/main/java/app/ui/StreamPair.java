/*
 * Shares one object queue between a single reader and a single writer; a second openReader or
 * openWriter call throws IOException.
 */
package app.ui;

import java.io.IOException;

final class StreamPair  {
	final ObjectQueue buffer = new ObjectQueue();
	boolean readerClosed, writerClosed;
	private boolean readerOpened, writerOpened;

	final DataReader openReader() throws IOException {
		if (readerOpened)
			throw new IOException();
		
		readerOpened = true;
		return new UnsynchronizedPipeReader(this);
	}
	
	final DataWriter openWriter() throws IOException {
		if (writerOpened)
			throw new IOException();
		
		writerOpened = true;
		return new UnsynchronizedPipeWriter(this);
	}
}
