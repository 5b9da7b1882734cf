/*
 * Keeps a list of objects on disk in one temporary file. add serializes each object through a
 * Deflater-compressed stream written at the end of the data and records its start offset. get
 * seeks back to that offset and reads the record through an Inflater limited to its length. The
 * output and input streams share the RandomAccessFile and both codecs, so every public method
 * except the constructor is synchronized.
 */
package app.ui;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

// Lista de objetos serializados y comprimidos en un fichero temporal.
public final class DiskObjectList {
  
  private File file;
  RandomAccessFile raf;
  
  private ArrayList offsets;
  private long position;
  
  private Deflater deflater;
  private DiskOutputStream output;
  private Inflater inflater;
  private DiskInputStream input;
  
  public DiskObjectList() throws IOException {
    this.offsets = new ArrayList();
    this.position = 0;
    this.deflater = new Deflater(Deflater.BEST_SPEED);
    this.output = new DiskOutputStream(this);
    this.inflater = new Inflater();
    this.input = new DiskInputStream(this);
    
    this.file = File.createTempFile("tmp.", ".arr");
    this.raf = new RandomAccessFile(file, "rw");
  }
  
  public synchronized void close() {
    // offsets becomes null on close, so a second close does nothing.
    if (offsets == null) { return; }
    
    deflater.end();
    deflater = null;
    inflater.end();
    inflater = null;
    
    try {
      raf.close();
    } catch(IOException e) {
      throw sneakyThrow(e);
    }
    raf = null;
    file.delete();
    file = null;
    
    offsets = null;
  }
  
  public synchronized int size() {
    return offsets.size();
  }
  
  public synchronized void add(Object obj) {
    try {
      offsets.add(Long.valueOf(position));
      deflater.reset();
      output.seek(position);
      final ObjectOutputStream outputStream = new ObjectOutputStream(new DeflaterOutputStream(output, deflater));
      outputStream.writeObject(obj);
      // Closing finishes the compressed stream and flushes its tail into the file, but leaves the
      // supplied Deflater usable for the next reset. The file pointer then marks where the next
      // record starts.
      outputStream.close();
      this.position = raf.getFilePointer();
    } catch(IOException e) {
      throw sneakyThrow(e);
    }
  }
  
  public synchronized Object get(int index) throws IOException {
    final long position = ((Long) offsets.get(index)).longValue();
    // A record runs to the next offset, or to position for the last one. With offsets 0, 120 and
    // 250 and position 400, record 1 is 130 bytes and record 2 is 150.
    final int length = (index + 1 < offsets.size()) ?
        (int) (((Long) offsets.get(index + 1)).longValue() - position) : (int) (this.position - position);
    inflater.reset();
    input.setWindow(position, length);
    try {
      final ObjectInputStream stream = new ObjectInputStream(new InflaterInputStream(input, inflater));
      final Object obj = stream.readObject();
      stream.close();
      return obj;
    } catch(ClassNotFoundException e) {
      throw new IOException("ClassNotFoundException");
    }
  }
  
  // Relanza una excepción comprobada sin declararla.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  
}
