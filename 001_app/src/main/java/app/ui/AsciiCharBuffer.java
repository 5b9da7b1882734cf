/*
 * Collects chars in an array that doubles when full, and maps codes: fromWindows1252 turns 128
 * into 8364 and passes every other code through, while toAscii keeps codes 0 to 255 and sends
 * other codes, negatives included, through a fixed table that yields 183 when nothing matches.
 */
package app.ui;

import java.util.Arrays;

public final class AsciiCharBuffer {
  private char[] buf = new char[64];
  private int len;

  public void clear() {
    len = 0;
  }

  public void append(char c) {
    if (len == buf.length) {
      buf = Arrays.copyOf(buf, len << 1);
    }
    buf[len++] = c;
  }

  public String toString() {
    return new String(buf, 0, len);
  }

  public static char fromWindows1252(int code) {
    return (char) (code == 128 ? 8364 : code);
  }

  /** Return the one-byte code to use in place of the given character. */
  public static int toAscii(int code) {
    // The mask test is zero exactly for codes 0 to 255.
    return (code & ~255) == 0 ? code : asciiFallback(code);
  }

  private static int asciiFallback(int code) {
    switch (code) {
      case 8216:
      case 8217:
      case 8219:
      case 8242:
        return 39;
      case 8218: return 44;
      case 8220:
      case 8221:
      case 8223:
      case 8243:
        return 34;
      case 8364: return 128;
    }
    return 183;
  }
}
