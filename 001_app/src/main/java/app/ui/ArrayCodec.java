/*
 * Serializes nested XArray values. Each array is written as a tag 'f', a short element count, and
 * then its elements: nested arrays recurse, and every other element is written by SqlToken.
 * Reading mirrors this, reading one tag per element to choose between a nested array body and
 * SqlToken.readFrom.
 */
package app.ui;

import java.io.EOFException;
import java.io.IOException;
import java.util.Iterator;

import lib.util.XArray;

public final class ArrayCodec {

  public static void writeArray(DataWriter os, XArray a) {
    os.writeByte('f');
    os.writeShort(a.size());
    for (Iterator iter = a.iterator();  iter.hasNext(); ) {
      Object obj = iter.next();
      if (obj instanceof XArray)
        writeArray(os, (XArray)obj);
      else
        ((SqlToken)obj).writeTo(os);
    }
  }

  public static XArray readArray(DataReader is) throws IOException {
    int type = is.readTag();
    if (type != 'f')
      throw new IOException("Error de lectura.");
    else
      return readArrayBody(is);
  }

  private static XArray readArrayBody(DataReader is) throws EOFException {
    short sz = is.readShort();
    XArray a = new XArray(sz);
    for (int i = 0;  i < sz;  ++i) {
      int type = is.readTag();
      if (type == 'f')
        a.add(readArrayBody(is));
      else
        a.add(SqlToken.readFrom(type, is));
    }
    return a;
  }

}
