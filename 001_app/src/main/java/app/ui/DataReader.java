package app.ui;

import java.io.EOFException;
import java.math.BigDecimal;

import lib.util.BitArray;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Typed read side of a stream. StreamValueReader implements it over bytes and PipeReader over
 * queued objects. In readTyped, dim gives a string length or decimal scale.
 */
public interface DataReader {

	// base

	void close();

	// tag

	int readTag();

	// short

	short readShort();

	// length

	int readLength();

	// long

	long readLong();

	// decimal

	BigDecimal readDecimal() throws EOFException;

	// boolean

	boolean readBoolean();

	// string

	String readString();

	// date

	XDate readDate();

	// time

	XTime readTime();

	// bytes

	void readBytes(byte[] b, int o, int l);

	// strings

	void readStrings(String[] values);

	// into

	void readInto(BitArray data);

	// value

	Object readValue();

	// typed

	Object readTyped(int tag, int dim);
	
	// available

	int available();
}
