/*
 * Declares the write operations of a binary writer: numbers, decimals, text, dates and times, raw
 * byte ranges, and tagged objects, where writeValue takes a type code and a size.
 */
package app.ui;

import java.math.BigDecimal;

import lib.util.BitArray;
import lib.util.XDate;
import lib.util.XTime;

public interface DataWriter {

	void flush();

	void close();

	void writeByte(int v);

	void writeShort(int v);

	void writeInt(int v);

	void writeLong(long v);

	void writeDecimal(BigDecimal v);

	void writeBoolean(boolean v);

	void writeString(String v);

	void writeDate(XDate v);

	void writeTime(XTime v);

	void writeBytes(byte[] v);

	void writeRange(byte[] data, int offset, int count);

	void writeBuffer(BitArray v);

	void writeObject(Object v);

	void writeValue(Object v, int typeCode, int size);

	void writeRaw(Object v);

}
