/*
 * Background thread that copies a file to a destination and then deletes the source, so it moves
 * the file where a rename can't. Progress goes to a status label, and a failure is kept for
 * getError. The onDone callback runs on this thread whether the copy succeeded or not, so it must
 * be set before start.
 */
package app.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopier extends Thread {

  private File source;
  private File destination;
  private SafeLabel statusLabel;
  private Runnable onDone;
  private Throwable error;
  private long lastUpdate;

  public FileCopier(File source, File destination, SafeLabel statusLabel) {
    this.source = source;
    this.destination = destination;
    this.statusLabel = statusLabel;
  }

  public void setOnDone(Runnable onDone) {
    this.onDone = onDone;
  }

  @Override
  public void run() {
    try {
      try (InputStream in = new FileInputStream(source);
          OutputStream out = new FileOutputStream(destination)) {
      long readTotal = 0;
      byte[] buff = new byte[4096];
      int readCount;
      while ((readCount = in.read(buff)) >= 0) {
        readTotal += readCount;
        out.write(buff, 0, readCount);
        updateStatus(readTotal);
      }
      in.close();
      out.close();
      }
      // Reached only when the copy finished without an exception, so the source is never deleted
      // after a partial copy.
      source.delete();
    } catch (Throwable thr) {
      error = thr;
    } finally {
      if (onDone != null) onDone.run();
    }
  }

  /**
   * Throttles label updates to about three a second. lastUpdate starts at zero, so the first chunk
   * always shows; 5000 bytes read shows as 4 K by integer division.
   */
  private void updateStatus(long readTotal) {
    long now = System.currentTimeMillis();
    if (now - lastUpdate > 333) {
      lastUpdate = now;
      long k = readTotal / 1024;
      statusLabel.setText("Guardando... " + k + " K");
    }
  }

  public Throwable getError() {
    return error;
  }

}
