/*
 * Declares the write side of those primitives: bytes, byte ranges, fixed-width numbers, decimals,
 * chars and strings with an optional scale, plus flush and close.
 */
package app.ui;

import java.math.BigDecimal;

public interface ValueWriter {

	void writeByte(int val);

	void writeRange(byte[] data, int off, int len);

	void writeBoolean(boolean v);

	void writeShort(int v);

	void writeInt(int v);

	void writeLong(long v);

	void writeDecimal(BigDecimal val);

	void writeDecimalScaled(BigDecimal val, int scale);

	void writeChar(int val);

	void writeString(String val);

	void writeStringN(String val, int scale);

	void flush();

	void close();
}
