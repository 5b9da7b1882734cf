/*
 * Decodes big-endian numbers, decimals and zero-terminated or fixed-width character strings from
 * an InputStream, in the same byte layout that StreamValueWriter produces. Every IOException,
 * including an EOFException at the end of the stream, is thrown on unchecked through rethrow. A
 * 9-byte buffer is shared by readLong and readDecimal, and one AsciiCharBuffer is shared by the
 * string readers, so each call overwrites what the previous call left there.
 */
package app.ui;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;

class BinaryDataReader implements ValueReader {

	final StreamValueReader owner;

	private final InputStream input;

	/**
	 * Nine bytes holds readDecimal's scale byte plus its 8-byte unscaled value; readLong uses only
	 * the first eight.
	 */
	private final byte[] buffer;
	/**
	 * Reused by readString and readStringN, and cleared at the start of each call.
	 */
	private final AsciiCharBuffer chars;


	BinaryDataReader(StreamValueReader outer, InputStream input) {
		owner = outer;
		buffer = new byte[9];
		chars = new AsciiCharBuffer();
		this.input = input;
	}


	/**
	 * Returns the next byte as 0 to 255. The end of the stream becomes an EOFException thrown
	 * unchecked, so callers never see -1.
	 */
	@Override
	public int readTag() {
		try {
			int b = input.read();
			if (b < 0) {
				throw new EOFException();
			}
			return b;
		} catch (IOException ex) {
			throw rethrow(ex);
		}
	}


	@Override
	public void readFully(byte[] array) {
		readRange(array, 0, array.length);
	}


	@Override
	public void readRange(byte[] array, int off, int len) {
		try {
			if (len < 0) {
				throw new IndexOutOfBoundsException();
			}
			int count = 0;
			// InputStream.read may return fewer bytes than asked for, so this loops until len
			// bytes have arrived; a -1 before that means the stream ended early.
			while (count < len) {
				int n = input.read(array, off + count, len - count);
				if (n < 0) {
					throw new EOFException();
				}
				count += n;
			}
		} catch (IOException ex) {
			throw rethrow(ex);
		}
	}


	@Override
	public boolean readBoolean() {
		return readTag() != 0;
	}


	@Override
	public short readShort() {
		try {
			int ch1 = input.read();
			int ch2 = input.read();
			// read returns -1 at the end of the stream, so the OR of both values is negative if
			// either byte is missing.
			if ((ch1 | ch2) < 0) {
				throw new EOFException();
			}
			// Big-endian; the short cast keeps the sign, so FF FE gives -2.
			return (short) ((ch1 << 8) | ch2);
		} catch (IOException ex) {
			throw rethrow(ex);
		}
	}


	@Override
	public int readInt() {
		try {
			int ch1 = input.read();
			int ch2 = input.read();
			int ch3 = input.read();
			int ch4 = input.read();
			if ((ch1 | ch2 | ch3 | ch4) < 0) {
				throw new EOFException();
			}
			return (ch1 << 24) | (ch2 << 16) | (ch3 << 8) | ch4;
		} catch (IOException ex) {
			throw rethrow(ex);
		}
	}


	@Override
	public long readLong() {
		readRange(buffer, 0, 8);
		return ((long) (buffer[0] & 255) << 56) |
				((long) (buffer[1] & 255) << 48) |
				((long) (buffer[2] & 255) << 40) |
				((long) (buffer[3] & 255) << 32) |
				((long) (buffer[4] & 255) << 24) |
				((long) (buffer[5] & 255) << 16) |
				((long) (buffer[6] & 255) << 8) |
				((long) (buffer[7] & 255));
	}


	@Override
	public BigDecimal readDecimal() {
		// The layout is one signed scale byte followed by an 8-byte big-endian unscaled value. For
		// example, 02 then 00 00 00 00 00 00 30 39 gives 123.45.
		readRange(buffer, 0, 9);
		int scale = buffer[0];
		long unscaled = ((long) (buffer[1] & 255) << 56) |
				((long) (buffer[2] & 255) << 48) |
				((long) (buffer[3] & 255) << 40) |
				((long) (buffer[4] & 255) << 32) |
				((long) (buffer[5] & 255) << 24) |
				((long) (buffer[6] & 255) << 16) |
				((long) (buffer[7] & 255) << 8) |
				((long) (buffer[8] & 255));
		return BigDecimal.valueOf(unscaled, scale);
	}


	@Override
	public BigDecimal readDecimalScaled(int scale) {
		try {
			// A scale of -1 means the scale byte travels with the value. A scale of 0 to 16 means
			// the caller knows the scale and only the 8-byte unscaled long follows, as
			// StreamValueWriter.writeDecimalScaled writes it.
			if (scale == -1) {
				return readDecimal();
			}
			else if (scale < 0 || scale > 16) {
				throw new IOException();
			}
			return BigDecimal.valueOf(readLong(), scale);
		} catch (IOException ex) {
			throw rethrow(ex);
		}
	}


	@Override
	public char readChar() {
		return AsciiCharBuffer.fromWindows1252(readTag());
	}


	@Override
	public String readString() {
		chars.clear();
		char c;
		// Reads up to a zero byte, which is consumed but not kept.
		while ((c = readChar()) != '\0') {
			chars.append(c);
		}
		return chars.toString();
	}


	@Override
	public String readStringN(int len) {
		if (len == 0) {
			return readString();
		}
		chars.clear();
		char c;
		// Reads at most len characters, stopping early at a zero byte. A field filled to len has
		// no terminator, and the len test comes first so no extra byte is read once the width is
		// used up.
		while (len-- > 0 && (c = readChar()) != '\0') {
			chars.append(c);
		}
		return chars.toString();
	}


	@Override
	public int available() {
		try {
			return input.available();
		} catch (IOException ex) {
			throw rethrow(ex);
		}
	}


	@Override
	public void skipFully(int bytes) {
		try {
			while (bytes > 0) {
				int k = (int) input.skip(bytes);
				// skip may return 0 without being at the end of the stream, so one byte is read to
				// tell a stall from the end.
				if (k <= 0) {
					if (input.read() >= 0) {
						k = 1;
					}
					else {
						throw new EOFException();
					}
				}
				bytes -= k;
			}
		} catch (IOException ex) {
			throw rethrow(ex);
		}
	}


	public void skipString() {
		while (readTag() != 0)
			;
	}


	@Override
	public void setLimit(int limit) {
		// Consumes what readStringN would, without building a string: a limit of 0 skips a
		// terminated string; any other limit consumes up to limit bytes or through the first zero
		// byte.
		if (limit == 0) {
			skipString();
		}
		else {
			while (limit > 0 && readTag() != 0) {
				--limit;
			}
		}
	}


	@Override
	public void close() {
		try {
			input.close();
		} catch (IOException ex) {
			throw rethrow(ex);
		}
	}


	/// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Declared to return RuntimeException so callers can write "throw rethrow(ex)"; the method
		// itself always throws the original exception.
		throw (T) thrown;
	}

}
