/*
 * Declares the primitive reads StreamValueReader builds on: tags, fixed-width numbers, decimals
 * with or without a scale, chars, strings, byte ranges, skipping, limits and availability.
 */
package app.ui;

import java.io.EOFException;
import java.math.BigDecimal;

public interface ValueReader {

	int readTag();

	void readFully(byte[] dst);

	void readRange(byte[] dst, int off, int len);

	boolean readBoolean();

	short readShort();

	int readInt();

	long readLong();

	BigDecimal readDecimal() throws EOFException;

	BigDecimal readDecimalScaled(int scale);

	char readChar();

	String readString();

	String readStringN(int length);

	int available();

	void skipFully(int off);

	void setLimit(int newLimit);

	void close();
}
