/*
 * Reads tagged values from a byte stream through a ValueReader. It uses the stream itself when
 * that already is a ValueReader, and otherwise wraps it in BinaryDataReader. readValue reads a tag
 * and dispatches to readTyped, which maps tags 0 to 15 to null, numbers, decimals, booleans,
 * chars, strings, dates, times, byte arrays, lists, maps and a ChunkedStream. Arrays and maps
 * recurse through readValue. skipTyped passes over fixed-size, string and byte-array values
 * without building them.
 */
package app.ui;

import java.io.EOFException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Arrays;

import lib.util.BitArray;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

public final class StreamValueReader implements DataReader {

	private final ValueReader reader;
	
	public StreamValueReader(InputStream input) {
		reader = input instanceof ValueReader ? (ValueReader) input : new BinaryDataReader(this, input);
	}

	// base

	@Override
	public void close() {
		reader.close();
	}

	// available

	@Override
	public int available() {
		return reader.available();
	}

	// tag

	@Override
	public int readTag() {
		return reader.readTag();
	}

	// short

	@Override
	public short readShort() {
		return reader.readShort();
	}

	// length

	@Override
	public int readLength() {
		return reader.readInt();
	}

	/**
	 * Reads one more byte, which must not be there: the EOFException at the end of the data is the
	 * expected outcome.
	 */
	public void expectEnd() throws EOFException {
		reader.readTag();
	}

	// long

	@Override
	public long readLong() {
		return reader.readLong();
	}

	// decimal

	@Override
	public BigDecimal readDecimal() throws EOFException {
		return reader.readDecimal();
	}

	// boolean

	@Override
	public boolean readBoolean() {
		return reader.readBoolean();
	}

	// string

	@Override
	public String readString() {
		return reader.readString();
	}

	// date

	@Override
	public XDate readDate() {
		// Dates and times travel as one int each, which is handed to the XDate or XTime
		// constructor.
		return new XDate(reader.readInt());
	}

	// time

	@Override
	public XTime readTime() {
		return new XTime(reader.readInt());
	}
	
	// bytes

	public void readBytes(byte[] dst) {
		reader.readRange(dst, 0, dst.length);
	}

	// bytes

	@Override
	public void readBytes(byte[] dst, int off, int len) {
		reader.readRange(dst, off, len);
	}

	// strings

	@Override
	public void readStrings(String[] dst) {
		for (int i = 0; i < dst.length; ++i) {
			dst[i] = readString();
		}
	}

	// into

	@Override
	public void readInto(BitArray dst) {
		reader.readFully(dst.getBytes());
	}

	// all bytes

	public byte[] readAllBytes() {
		// A negative length fails. The buffer starts at no more than 8192 bytes and doubles only
		// once full, so a large declared length takes memory only as bytes arrive. For 20000 the
		// buffer grows from 8192 to 16384 to 20000, with reads of 8192, 8192 and 3616.
		final int length = checkSize(reader.readInt());
		// el buffer crece a medida que llegan los datos
		byte[] dst = new byte[Math.min(length, 8192)];
		int off = 0;
		while (off < length) {
			if (off == dst.length) {
				// Doubling as a long keeps a buffer above 1073741823 bytes from overflowing before
				// the min with length.
				dst = Arrays.copyOf(dst, (int) Math.min(length, 2L * dst.length));
			}
			final int n = dst.length - off;
			reader.readRange(dst, off, n);
			off += n;
		}
		return dst;
	}

	private static int checkSize(int size) {
		if (size < 0) {
			throw new IllegalStateException("Tama\u00f1o incorrecto: " + size);
		}
		return size;
	}

	private int initialCapacity(int size) {
		// Pre-sizes collections by what the reader reports available, never above the declared
		// count, so a large count reserves no memory up front; a negative available counts as 0.
		return Math.min(size, Math.max(reader.available(), 0));
	}
	
	// value

	@Override
	public Object readValue() {
		int tag = reader.readTag();
		// los decimales sin dimensión fija se leen con -1
		return readTyped(tag, tag == 5 ? -1 : 0);
	}

	// typed

	@Override
	public Object readTyped(int tag, int dim) {
		// dim is the scale for decimals (5) and the length for strings (8 and 9). Tag 15 yields a
		// ChunkedStream with no input, whose chunks the caller reads through asInputStream.
		switch (tag) {
		case 0:
			return null;
		case 1:
			return Byte.valueOf((byte) reader.readTag());
		case 2:
			return Short.valueOf(reader.readShort());
		case 3:
			return Integer.valueOf(reader.readInt());
		case 4:
			return Long.valueOf(reader.readLong());
		case 5:
			return reader.readDecimalScaled(dim);
		case 6:
			return Boolean.valueOf(reader.readBoolean());
		case 7:
			return Character.valueOf(reader.readChar());
		case 8:
			return reader.readStringN(dim);
		case 9:
			return reader.readStringN(dim);
		case 10:
			return readDate();
		case 11:
			return readTime();
		case 12:
			return readAllBytes();
		case 13:
			return readArray();
		case 14:
			return readMap();
		case 15:
			return new ChunkedStream();
		default:
			throw new AssertionError("Tipo err\u00f3neo: " + tag);
		}
	}

	public void skipTyped(int tag, int dim) {
		// Skips 1 byte for tags 1, 6 and 7, then 2, 4 and 8 for tags 2 to 4, and 4 for dates and
		// times. Decimals take 9 bytes when dim is -1 and 8 otherwise, and byte arrays take their
		// length prefix. Strings set a read limit of dim instead. Tags 13 to 15 raise
		// AssertionError.
		switch (tag) {
		case 0:
			break;
		case 1:
			reader.skipFully(1);
			break;
		case 2:
			reader.skipFully(2);
			break;
		case 3:
			reader.skipFully(4);
			break;
		case 4:
			reader.skipFully(8);
			break;
		case 5:
			reader.skipFully(dim == -1 ? 9 : 8);
			break;
		case 6:
			reader.skipFully(1);
			break;
		case 7:
			reader.skipFully(1);
			break;
		case 8:
			reader.setLimit(dim);
			break;
		case 9:
			reader.setLimit(dim);
			break;
		case 10:
			reader.skipFully(4);
			break;
		case 11:
			reader.skipFully(4);
			break;
		case 12:
			reader.skipFully(reader.readInt());
			break;
		default:
			throw new AssertionError("Tipo err\u00f3neo: " + tag);
		}
	}

	// array

	public XArray readArray() {
		// Elements are full tagged values; a negative count fails in checkSize.
		int size = checkSize(reader.readInt());
		final XArray array = new XArray(initialCapacity(size));
		for (int i = 0; i < size; ++i) {
			array.add(readValue());
		}
		return array;
	}
	
	// map

	public XMap readMap() {
		int size = checkSize(reader.readInt());
		final XMap map = new XMap(initialCapacity(size));
		for (int i = 0; i < size; ++i) {
			// Keys are bare strings with no tag; Java evaluates the arguments left to right, so
			// each key is read before its value.
			map.put(readString(), readValue());
		}
		return map;
	}
}
