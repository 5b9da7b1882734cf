/*
 * Serializes values to a byte stream by passing each primitive write to a ValueWriter, and adds a
 * tagged encoding for arbitrary objects. writeObject writes the TypeCodes code as one byte, then
 * the payload through writeValue. Lists and maps call writeObject again for each element, so
 * nested values carry their own tags. Dates and times go out as their 4-byte int, strings as
 * zero-terminated or fixed-width text, and decimals either with their own scale or with a scale
 * the caller fixes.
 */
package app.ui;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lib.util.BitArray;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

public final class BinaryDataWriter implements DataWriter {

	private final ValueWriter writer;


	/**
	 * An OutputStream that is already a ValueWriter is written to directly; any other stream is
	 * wrapped in a StreamValueWriter that records this writer as its owner.
	 */
	public BinaryDataWriter(OutputStream out) {
		writer = out instanceof ValueWriter
				? (ValueWriter) out
				: new StreamValueWriter(this, out);
	}


	@Override
	public void flush() {
		writer.flush();
	}


	@Override
	public void close() {
		writer.close();
	}


	@Override
	public void writeByte(int v) {
		writer.writeByte(v);
	}


	@Override
	public void writeShort(int v) {
		writer.writeShort(v);
	}


	@Override
	public void writeInt(int v) {
		writer.writeInt(v);
	}


	@Override
	public void writeLong(long v) {
		writer.writeLong(v);
	}


	@Override
	public void writeDecimal(BigDecimal v) {
		writer.writeDecimal(v);
	}


	public void writeScaledDecimal(BigDecimal v, int scale) {
		writer.writeDecimalScaled(v, scale);
	}


	@Override
	public void writeBoolean(boolean v) {
		writer.writeBoolean(v);
	}


	public void writeChar(char v) {
		writer.writeChar(v);
	}


	@Override
	public void writeString(String v) {
		writer.writeString(v);
	}


	public void writeFixedString(String v, int len) {
		writer.writeStringN(v, len);
	}


	@Override
	public void writeDate(XDate v) {
		writer.writeInt(v.getInt());
	}


	@Override
	public void writeTime(XTime v) {
		writer.writeInt(v.getInt());
	}


	@Override
	public void writeBytes(byte[] b) {
		writer.writeRange(b, 0, b.length);
	}


	@Override
	public void writeRange(byte[] b, int off, int len) {
		writer.writeRange(b, off, len);
	}


	@Override
	public void writeBuffer(BitArray buf) {
		// Only the raw bytes are written, with no length, so the reader must already know the
		// size.
		byte[] data = buf.getBytes();
		writer.writeRange(data, 0, data.length);
	}


	/**
	 * A 4-byte big-endian count comes before the bytes, so a reader can size the array before
	 * reading it.
	 */
	public void writeLengthPrefixedBytes(byte[] b) {
		writer.writeInt(b.length);
		writer.writeRange(b, 0, b.length);
	}


	@Override
	public void writeObject(Object value) {
		int sourceType = TypeCodes.typeCodeOf(value);
		/// decimals carry their own scale (-1); everything else uses no size
		int scale = sourceType == 5 ? -1 : 0;
		// The tag must come before the payload because the payload's layout depends on it; the
		// Integer 7, for example, is written as 03 then 00 00 00 07.
		writeByte(sourceType);
		writeValue(value, sourceType, scale);
	}


	/**
	 * scale is the decimal scale for code 5 (-1 means the scale travels with the value) and the
	 * fixed width for codes 8 and 9 (0 means zero-terminated); all other codes ignore it.
	 */
	@Override
	public void writeValue(Object value, int sourceType, int scale) {
		switch (sourceType) {
			case 0: {
				assert value == null;
				break;
			}
			case 1: {
				writer.writeByte((Byte) value);
				break;
			}
			case 2: {
				writer.writeShort((Short) value);
				break;
			}
			case 3: {
				writer.writeInt((Integer) value);
				break;
			}
			case 4: {
				writer.writeLong((Long) value);
				break;
			}
			case 5: {
				writeScaledDecimal((BigDecimal) value, scale);
				break;
			}
			case 6: {
				writer.writeBoolean((Boolean) value);
				break;
			}
			case 7: {
				writeChar((Character) value);
				break;
			}
			case 8: {
				writeFixedString((String) value, scale);
				break;
			}
			// typeCodeOf never returns 9, so this case is reached only when a caller passes the
			// code directly; it writes the same bytes as code 8.
			case 9: {
				writeFixedString((String) value, scale);
				break;
			}
			case 10: {
				writeDate((XDate) value);
				break;
			}
			case 11: {
				writeTime((XTime) value);
				break;
			}
			case 12: {
				writeLengthPrefixedBytes((byte[]) value);
				break;
			}
			case 13: {
				writeList((List<?>) value);
				break;
			}
			case 14: {
				writeMap((XMap) value);
				break;
			}
			// Code 15 writes no payload, so only a tag byte written by writeObject reaches the
			// stream.
			case 15: {
				break;
			}
			default: {
				throw new AssertionError("Tipo erróneo: " + sourceType);
			}
		}
	}


	public void writeList(List<?> ls) {
		writer.writeInt(ls.size());
		for (Object value : ls) {
			writeObject(value);
		}
	}


	public void writeMap(XMap map) {
		writer.writeInt(map.size());
		// Keys are cast to String and written zero-terminated; each value gets its own tag.
		for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
			writeString((String) entry.getKey());
			writeObject(entry.getValue());
		}
	}


	@Override
	public void writeRaw(Object data) {
		throw new UnsupportedOperationException();
	}

}
