package app.ui;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;

/**
 * An <code>OutputStream</code> that caches data and writes it to another stream when
 * flushed.  Once started, a timer sends a zero byte every 10 seconds while the stream is
 * idle, so that the connection is kept alive.
 */
public final class PeriodicFlushOutputStream extends OutputStream
{

  private final OutputStream target;
  private final ByteArrayWriter buffer = new ByteArrayWriter(16384);

  private Timer flushTimer;
  private boolean ready = true;
  private IOException pendingError;

  public PeriodicFlushOutputStream(OutputStream target) {
    this.target = target;
  }

  public void startTimer() {
    if (flushTimer != null)
      throw new AssertionError();
    KeepAliveTask task = new KeepAliveTask(this);
    flushTimer = new Timer(true);
    flushTimer.scheduleAtFixedRate(task, 10000, 10000);
  }

  final synchronized void flushIfIdle() {
    if (ready)  // Skip while flushing, after closing, or before the first flush.
      return;

    try {
      target.write(0);  // Keep-alive byte.
      target.flush();
    }
    catch (IOException exc) {
      IOException ex2 = new IOException("Se ha perdido la comunicación con el servidor: " + exc);
      pendingError = ex2;
    }
  }

  private synchronized void setReady(boolean ready) {
    try {
      if (pendingError != null) {
        IOException error = pendingError;
        pendingError = null;
        throw error;
      }
      this.ready = ready;
    }
    catch (Throwable exc) { throw rethrow(exc); }
  }

  @Override
  public void flush() throws IOException {
    setReady(true);

    target.write(buffer.getBuffer(), 0, buffer.size());
    target.flush();

    buffer.reset();

    setReady(false);
  }

  @Override
  public void close() throws IOException {
    if (flushTimer != null) {
      flushTimer.cancel();
      flushTimer = null;
    }
    try {
      setReady(true);
    }
    finally {
      target.close();
    }
  }

  @Override
  public void write(int b) {
    buffer.write(b);
  }

  @Override
  public void write(byte[] data, int offset, int length) {
    buffer.write(data, offset, length);
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }
}
