/*
 * Output stream that sends every write to the owner's RandomAccessFile at its current pointer;
 * seek places that pointer where the next record starts.
 */
package app.ui;

import java.io.IOException;
import java.io.OutputStream;

final class DiskOutputStream extends OutputStream {
  
  final DiskObjectList owner;
  
  DiskOutputStream(DiskObjectList owner) {
    this.owner = owner;
  }
  
  void seek(long position) throws IOException {
    owner.raf.seek(position);
  } 

  @Override
  public void write(int value) throws IOException {
    owner.raf.write(value);
  }

  @Override
  public void write(byte[] b, int offset, int length) throws IOException {
    owner.raf.write(b, offset, length);
  }
}
