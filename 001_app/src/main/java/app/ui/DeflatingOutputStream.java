/*
 * Frames written bytes into blocks. Up to 255 bytes are held in storedBuffer and written with a
 * one-byte length header. A block that would exceed that switches to a Deflater stream headed by a
 * zero byte. Each flush ends the current block, so the next write starts a fresh block in stored
 * mode. InflatingInputStream reads this framing.
 */
package app.ui;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * Writes short data as a stored block prefixed by its length, and longer data as a
 * deflated block prefixed by 0.
 */
public final class DeflatingOutputStream extends OutputStream {

  private final OutputStream target;
  private final Deflater deflater = new Deflater();
  private final byte[] singleByte = new byte[1];
  private final byte[] compressedBuffer = new byte[8192];
  /**
   * Byte 0 is reserved for the length header, so data occupies indices 1 to 255.
   */
  private final byte[] storedBuffer = new byte[256];
  private int storedLength, compressedLength;
  private boolean compressing, closed;

  public DeflatingOutputStream(OutputStream target) {
    this.target = target;
  }

  @Override
  public void write(int b) throws IOException {
    singleByte[0] = (byte)b;
    write(singleByte, 0, 1);
  }

  @Override
  public void write(byte[] buff, int offset, int length) throws IOException {
    if (compressing || startCompressed(length))
      compressInput(buff, offset, length);
    else
      storeRaw(buff, offset, length);
  }

  private boolean startCompressed(int sourceLength) throws IOException {
    assert !compressing;
    // Example: 200 bytes stored plus a 100-byte write gives 300, so the block turns compressed and
    // the stored 200 bytes are deflated first, which keeps their order.
    compressing = storedLength + sourceLength > 255;
    if (compressing) {
      // Zero marks a deflated block, since flush writes a stored block only when its length is at
      // least 1.
      compressedBuffer[0] = (byte)0;
      compressedLength = 1;
      if (storedLength > 0) {
        // Compress what was stored so far.
        compressInput(storedBuffer, 1, storedLength);
        storedLength = 0;
      }
    }
    return compressing;
  }

  private void compressInput(byte[] buff, int offset, int length) throws IOException {
    // Check the parameters manually instead of letting it happen in Deflater.setInput().
    if (buff.length < offset + length)
      throw new IndexOutOfBoundsException();
    if (deflater.finished())
      throw new EOFException();

    // Pass the input to the Deflater in chunks of at most 512 bytes.
    for (int i = 0;  length > 0;  offset += i, length -= i)
      for (deflater.setInput(buff, offset, i = Math.min(512, length));
           !deflater.needsInput();)
        deflateChunk();
  }

  private void storeRaw(byte[] buff, int offset, int length) {
    System.arraycopy(buff, offset, storedBuffer, 1 + storedLength, length);
    storedLength += length;
  }

  private void writeCompressed() throws IOException {
    if (compressedLength > 0) {
      target.write(compressedBuffer, 0, compressedLength);
      compressedLength = 0;
    }
  }

  @Override
  public void flush() throws IOException {
    if (compressing) {
      finishDeflater();
      writeCompressed();
      target.flush();
      // The reset makes the next compressed block start a new, independent deflate stream that the
      // reader can inflate after its own zero header.
      deflater.reset();
      compressing = false;
    }
    else if (storedLength > 0) {
      assert storedLength <= 255;
      storedBuffer[0] = (byte)storedLength;
      target.write(storedBuffer, 0, 1 + storedLength);
      target.flush();
      storedLength = 0;
    }
  }

  private void finishDeflater() throws IOException {
    if (!deflater.finished()) {
      deflater.finish();
      while (!deflater.finished())
        deflateChunk();
    }
  }

  private void deflateChunk() throws IOException {
    // Deflates at most 512 bytes at a time, and never past the end of compressedBuffer.
    int count = Math.min(512, compressedBuffer.length - compressedLength);
    int deflated = deflater.deflate(compressedBuffer, compressedLength, count);
    compressedLength += deflated;
    if (compressedLength + deflated > compressedBuffer.length)
      writeCompressed();
  }

  @Override
  public void close() throws IOException {
    if (!closed) {
      // The deflater and target are released even if the final flush throws, and closed makes
      // repeat calls no-ops.
      try { flush(); }
      finally {
        deflater.end();
        target.close();
        closed = true;
      }
    }
  }
}
