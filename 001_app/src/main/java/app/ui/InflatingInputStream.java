/*
 * Decodes the block framing of DeflatingOutputStream, where each block starts with a header byte
 * that is either a stored length or 0 for a deflated stream. Source bytes pass through
 * inputBuffer. Stored bytes are copied from it directly, and deflated bytes are handed to the
 * Inflater in chunks of up to 512.
 */
package app.ui;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * An <code>InputStream</code> that reads blocks as written by
 * <code>DeflatingOutputStream</code>: stored blocks prefixed by their length, or deflated
 * blocks prefixed by 0.
 */
public final class InflatingInputStream extends InputStream {

  private final InputStream source;
  private final Inflater inflater = new Inflater();
  /**
   * blockRemaining counts the bytes left in a stored block. In a deflated block it starts at 0 and
   * goes negative as output is returned, which keeps read from taking a new header in the middle
   * of the stream.
   */
  private int blockRemaining, bufferEnd, bufferPos;
  /**
   * Counts the bytes handed to the inflater since its last reset, so that rewindInput can give
   * back what it did not consume.
   */
  private int consumedInput;
  private boolean closed;

  private final byte[] singleByte = new byte[1];
  private final byte[] inputBuffer = new byte[8192];

  public InflatingInputStream(InputStream source) {
    this.source = source;
  }

  @Override
  public int read() throws IOException {
    return read(singleByte, 0, 1) == -1 ? -1 : singleByte[0] & 0xff;
  }

  @Override
  public int read(byte[] buff, int offset, int length) throws IOException {
    if (length == 0) return 0;

    if (blockRemaining == 0)
      if (advanceBlock())
        return -1;

    int count = readInflated(buff, offset, length);
    // A result of -1 means the block ended, so read moves to the next header and retries once; end
    // of source yields -1.
    if (count == -1)
      if (advanceBlock() || (count = readInflated(buff, offset, length)) == -1)
        return -1;

    blockRemaining -= count;

    return count;
  }

  private boolean advanceBlock() throws IOException {
    assert blockRemaining <= 0;

    if (bufferPos == bufferEnd)
      if (fillBuffer())
        return true;

    blockRemaining = inputBuffer[bufferPos++] & 0xff;
    return false;
  }

  private int readInflated(byte[] buff, int offset, int length) throws IOException {
    return blockRemaining > 0 ? copyStored(buff, offset, length) :
        inflate(buff, offset, length);
  }

  private int copyStored(byte[] buff, int offset, int length) throws IOException {
    if (bufferPos == bufferEnd)
      if (fillBuffer())
        return -1;  // Premature EOF; advanceBlock() will report it.

    int count = Math.min(Math.min(length, blockRemaining), bufferEnd - bufferPos);
    System.arraycopy(inputBuffer, bufferPos, buff, offset, count);
    bufferPos += count;
    return count;
  }

  private int inflate(byte[] buff, int offset, int length) throws IOException {
    try {
      int count;
      while ((count = inflater.inflate(buff, offset, length)) == 0)
        if (inflater.finished() || inflater.needsDictionary()) {
          rewindInput();
          return -1;
        }
        else if (inflater.needsInput())
          fillInflater();

      return count;
    }
    catch (DataFormatException ex) {
      throw new IOException(ex.toString());
    }
  }

  private void rewindInput() {
    // Give back the input that the inflater did not use; it belongs to the next block.
    bufferPos -= consumedInput - inflater.getTotalIn();
    inflater.reset();
    consumedInput = 0;
  }

  private void fillInflater() throws IOException {
    if (bufferPos == bufferEnd) {
      if (fillBuffer())
        throw new EOFException("Fin de fichero inesperado.");
    }

    int count = Math.min(512, bufferEnd - bufferPos);
    inflater.setInput(inputBuffer, bufferPos, count);
    consumedInput += count;
    bufferPos += count;
  }

  private boolean fillBuffer() throws IOException {
    bufferPos = 0;
    bufferEnd = source.read(inputBuffer, 0, inputBuffer.length);
    if (bufferEnd == -1) {
      bufferEnd = 0;
      return true;
    }
    return false;
  }

  @Override
  public void close() throws IOException {
    if (!closed) {
      inflater.end();
      source.close();
      closed = true;
    }
  }
}
