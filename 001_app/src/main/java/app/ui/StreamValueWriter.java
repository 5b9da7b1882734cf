/*
 * Encodes values onto an OutputStream in big-endian order and turns every IOException into an
 * unchecked throw through rethrow. Strings are written one byte per character through
 * AsciiCharBuffer.toAscii and end with a zero byte, unless a fixed width is filled exactly.
 * Decimals go out either as a scale byte plus an 8-byte unscaled value or, when the caller fixes
 * the scale, as the 8-byte value alone. writeLong and writeDecimal reuse one 9-byte buffer, so
 * each call overwrites it.
 */
package app.ui;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;

class StreamValueWriter implements ValueWriter {

	final BinaryDataWriter owner;

	private final OutputStream out;

	private final byte[] buffer;


	StreamValueWriter(BinaryDataWriter outer, OutputStream out) {
		owner = outer;
		buffer = new byte[9];
		this.out = out;
	}


	@Override
	public void writeByte(int n) {
		try {
			out.write(n);
		} catch (IOException ex) {
			throw rethrow(ex);
		}
	}


	@Override
	public void writeRange(byte[] b, int off, int len) {
		try {
			out.write(b, off, len);
		} catch (IOException ex) {
			throw rethrow(ex);
		}
	}


	@Override
	public void writeBoolean(boolean v) {
		try {
			out.write(v ? 1 : 0);
		} catch (IOException ex) {
			throw rethrow(ex);
		}
	}


	@Override
	public void writeShort(int v) {
		try {
			// OutputStream.write(int) keeps only the low 8 bits, so each shift selects one byte:
			// 0x1234 writes 12 then 34.
			out.write(v >> 8);
			out.write(v);
		} catch (IOException ex) {
			throw rethrow(ex);
		}
	}


	@Override
	public void writeInt(int v) {
		try {
			out.write(v >> 24);
			out.write(v >> 16);
			out.write(v >> 8);
			out.write(v);
		} catch (IOException ex) {
			throw rethrow(ex);
		}
	}


	@Override
	public void writeLong(long v) {
		try {
			buffer[0] = (byte) (v >> 56);
			buffer[1] = (byte) (v >> 48);
			buffer[2] = (byte) (v >> 40);
			buffer[3] = (byte) (v >> 32);
			buffer[4] = (byte) (v >> 24);
			buffer[5] = (byte) (v >> 16);
			buffer[6] = (byte) (v >> 8);
			buffer[7] = (byte) v;
			out.write(buffer, 0, 8);
		} catch (IOException ex) {
			throw rethrow(ex);
		}
	}


	@Override
	public void writeDecimal(BigDecimal v) {
		try {
			int scale = v.scale();
			BigInteger unscaled = v.unscaledValue();
			// Scales above 16 and unscaled values that don't fit in a signed long are rejected.
			// For example, 1.5 has scale 1 and unscaled value 15, so it is written as 01 then 00
			// 00 00 00 00 00 00 0F.
			if (scale > 16 || unscaled.bitLength() > 63) {
				throw new IOException();
			}
			long unscaledValue = unscaled.longValue();
			buffer[0] = (byte) scale;
			buffer[1] = (byte) (unscaledValue >> 56);
			buffer[2] = (byte) (unscaledValue >> 48);
			buffer[3] = (byte) (unscaledValue >> 40);
			buffer[4] = (byte) (unscaledValue >> 32);
			buffer[5] = (byte) (unscaledValue >> 24);
			buffer[6] = (byte) (unscaledValue >> 16);
			buffer[7] = (byte) (unscaledValue >> 8);
			buffer[8] = (byte) unscaledValue;
			out.write(buffer, 0, 9);
		} catch (IOException ex) {
			throw rethrow(ex);
		}
	}


	@Override
	public void writeDecimalScaled(BigDecimal v, int scale) {
		try {
			if (scale == -1) {
				writeDecimal(v);
			}
			else {
				int scale2 = v.scale();
				BigInteger unscaled = v.unscaledValue();
				if (scale2 > 16 || unscaled.bitLength() > 63) {
					throw new IOException();
				}
				// The value must already carry exactly the requested scale, because no rescaling
				// is done: 1.50 fits scale 2 but 1.5 does not. Only the unscaled long is written,
				// since the reader gets the scale from its caller.
				if (scale2 == scale) {
					writeLong(unscaled.longValue());
				}
				else {
					throw new IOException();
				}
			}
		} catch (IOException ex) {
			throw rethrow(ex);
		}
	}


	@Override
	public void writeChar(int c) {
		try {
			out.write(AsciiCharBuffer.toAscii(c));
		} catch (IOException ex) {
			throw rethrow(ex);
		}
	}


	@Override
	public void writeString(String value) {
		try {
			int len = value.length();
			for (int i = 0; i < len; ++i) {
				writeChar(value.charAt(i));
			}
			out.write('\0');
		} catch (IOException ex) {
			throw rethrow(ex);
		}
	}


	@Override
	public void writeStringN(String value, int len) {
		try {
			if (len == 0) {
				writeString(value);
			}
			else {
				int sourceLen = value.length();
				// A string longer than the width fails. A shorter one gets a zero terminator, and
				// one exactly as long gets none, which matches readStringN stopping at len.
				if (len < sourceLen) {
					throw new IOException();
				}
				int target = 0;
				while (target < sourceLen) {
					writeChar(value.charAt(target++));
				}
				if (len > target) {
					out.write('\0');
				}
			}
		} catch (IOException ex) {
			throw rethrow(ex);
		}
	}


	@Override
	public void flush() {
		try {
			out.flush();
		} catch (IOException ex) {
			throw rethrow(ex);
		}
	}


	@Override
	public void close() {
		try {
			out.close();
		} catch (IOException ex) {
			throw rethrow(ex);
		}
	}


	/// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
