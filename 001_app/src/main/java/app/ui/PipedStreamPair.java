/*
 * Joins one PipeWriter to one PipeReader through a shared in-memory queue of objects, with a flag
 * that each side sets when it closes.
 */
package app.ui;

import java.io.IOException;

import lombok.SneakyThrows;

public final class PipedStreamPair {

    final ObjectQueue buffer = new ObjectQueue();

    @SneakyThrows
    public DataReader openReader() {
        // Each end may be opened only once; a second call throws IOException.
        if (readerOpened) {
            throw new IOException();
        }
        readerOpened = true;
        return new PipeReader(this);
    }

    @SneakyThrows
    public DataWriter openWriter() {
        if (writerOpened) {
            throw new IOException();
        }
        writerOpened = true;
        return new PipeWriter(this);
    }

    private boolean readerOpened;
    private boolean writerOpened;

    boolean readerClosed;
    boolean writerClosed;
}
