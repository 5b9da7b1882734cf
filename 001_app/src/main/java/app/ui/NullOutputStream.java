package app.ui;

import java.io.OutputStream;

// Descarta todo lo que se escribe.
final class NullOutputStream extends OutputStream {
    /**
     * Every byte written here is dropped.
     */
    @Override
    public void write(int c) {}
}
