/*
 * Input stream over a slice of the owner's shared RandomAccessFile. setWindow seeks to a record's
 * start and sets how many bytes may be read, and reads return -1 once that count is used up.
 */
package app.ui;

import java.io.IOException;
import java.io.InputStream;

final class DiskInputStream extends InputStream {
  
  final DiskObjectList owner;
  
  int remaining;
  
  DiskInputStream(DiskObjectList owner) {
    this.owner = owner;
  }
  
  void setWindow(long position, int length) throws IOException {
    this.remaining = length;
    owner.raf.seek(position);
  }
  
  @Override
  public int available() {
    return remaining;
  }

  @Override
  public int read() throws IOException {
    if (remaining > 0) {
      remaining--;
      return owner.raf.read();
    } else {
      return -1;
    }
  }

  @Override
  public int read(byte[] buf, int offset, int length) throws IOException {
    if (remaining > 0) {
      // Clamping keeps the inflater from reading into the next record.
      if (length > remaining) {
        length = remaining;
      }
      remaining -= length;
      return owner.raf.read(buf, offset, length);
    } else {
      return -1;
    }
  }
}
