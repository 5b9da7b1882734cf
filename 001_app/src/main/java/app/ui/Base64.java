/*
 * Converts a byte array to standard Base64 text: encode takes the input three bytes at a time,
 * encodeTriple, encodePair or encodeSingle split a group or the one or two leftover bytes into
 * 6-bit values, and encodeDigits maps those to characters and pads each block to four with '='.
 */
package app.ui;

public class Base64 {

  public static String encode(byte[] data) {
    int num1 = data.length / 3;
    int num2 = data.length % 3;
    int i = 0;
    // Capacity is the exact output length; for example, 5 bytes give one full group plus a
    // remainder of 2, so 4 + 4 = 8 characters.
    final StringBuilder sb = new StringBuilder(4 * num1 + ((num2 == 0) ? 0 : 4));

    for(int q = 0; q < num1; q++) {
      // Java evaluates arguments left to right, so the three increments pass the bytes in order.
      sb.append(encodeTriple(data[i++], data[i++], data[i++]));
    }

    if (num2 == 2) {
      sb.append(encodePair(data[i++], data[i++]));
    } else if (num2 == 1) {
      sb.append(encodeSingle(data[i++]));
    } else if (num2 != 0) {
      throw new AssertionError();
    }
    
    if (i != data.length) { throw new AssertionError(); }
    
    return sb.toString();
  }
  
  private static StringBuilder encodeTriple(byte byte1, byte byte2, byte byte3) {
    final int[] array = new int[4];
    // For the bytes of "Man" the four values are 19, 22, 5 and 46, which gives "TWFu"; masking
    // after widening drops the sign-extended bits of negative bytes.
    array[0] = (byte1 & 0xFC) >> 2;
    array[1] = ((byte1 & 0x03) << 4) | ((byte2 & 0xF0) >> 4);
    array[2] = ((byte2 & 0x0F) << 2) | ((byte3 & 0xC0) >> 6);
    array[3] = byte3 & 0x3F;
    return encodeDigits(array);
  }

  private static StringBuilder encodePair(byte byte1, byte byte2) {
    final int[] array = new int[3];
    array[0] = (byte1 & 0xFC) >> 2;
    array[1] = ((byte1 & 0x03) << 4) | ((byte2 & 0xF0) >> 4);
    array[2] = (byte2 & 0x0F) << 2;
    return encodeDigits(array);
  }
  
  private static StringBuilder encodeSingle(byte byte1) {
    final int[] array = new int[2];
    array[0] = (byte1 & 0xFC) >> 2;
    array[1] = (byte1 & 0x03) << 4;
    return encodeDigits(array);
  }

  private static StringBuilder encodeDigits(int[] digits) {
    final StringBuilder sb = new StringBuilder(digits.length);
    for(int i = 0; i < digits.length; i++) {
      sb.append(toBase64Char(digits[i]));
    }
    for(int i = digits.length; i < 4; i++) {
      sb.append('=');
    }
    return sb;
  }

  private static char toBase64Char(int value) {
    if (value < 26) {
      return (char) ('A' + value);
    } else if (value < 52) {
      return (char) ('a' + (value - 26));
    } else if (value < 62) {
      return (char) ('0' + (value - 52));
    } else if (value == 62) {
      return '+';
    } else if (value == 63) {
      return '/';
    } else {
      throw new AssertionError();
    }
  }
}
