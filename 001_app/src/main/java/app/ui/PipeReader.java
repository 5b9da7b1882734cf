/*
 * Reads values one object at a time from the queue that a PipedStreamPair shares with its
 * PipeWriter. Each typed read just casts the next object, so reads must match the writer's calls
 * in order and kind: readTag or readLength after writeByte or writeInt, readShort after
 * writeShort. A mismatch fails with ClassCastException. Byte, bit-array and typed reads are not
 * supported.
 */
package app.ui;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;

import lib.util.BitArray;
import lib.util.XDate;
import lib.util.XTime;
import lombok.SneakyThrows;

final class PipeReader implements DataReader {

	final PipedStreamPair owner;

	PipeReader(PipedStreamPair owner) {
		this.owner = owner;
	}
	
	@Override
	public void close() {
		owner.readerClosed = true;
	}

	// tag

	@Override
	public int readTag() {
		return (int) readValue();
	}

	// short

	@Override
	public short readShort() {
		return (short) readValue();
	}

	// length

	@Override
	public int readLength() {
		return (int) readValue();
	}

	// long

	@Override
	public long readLong() {
		return (long) readValue();
	}

	// decimal

	@Override
	public BigDecimal readDecimal() {
		return (BigDecimal) readValue();
	}

	// boolean

	@Override
	public boolean readBoolean() {
		return (boolean) readValue();
	}

	// string

	@Override
	public String readString() {
		return (String) readValue();
	}
	
	// date

	@Override
	public XDate readDate() {
		return (XDate) readValue();
	}

	// time

	@Override
	public XTime readTime() {
		return (XTime) readValue();
	}

	// bytes

	@Override
	public void readBytes(byte[] b, int off, int cnt) {
		throw new UnsupportedOperationException();
	}

	// strings

	@Override
	public void readStrings(String[] values) {
		for (int i = 0; i < values.length; ++i) {
			values[i] = (String) readValue();
		}
	}

	// into

	@Override
	public void readInto(BitArray data) {
		throw new UnsupportedOperationException();
	}

	// typed

	@Override
	public Object readTyped(int tag, int length) {
		throw new UnsupportedOperationException();
	}

	// value
	
	@Override
	@SneakyThrows
	public Object readValue() {
		Object value;
		synchronized (owner.buffer) {
			// Waits while the queue is empty and fails once either side has closed. Each wait
			// lasts at most one second, so a close whose flag is set without a following notify is
			// still noticed.
			while (owner.buffer.isEmpty()) {
				// Nothing more can come once the writer has closed either.
				if (owner.readerClosed || owner.writerClosed) {
					throw new IOException("PipedStream closed");
				}
				try {
					owner.buffer.wait(1000);
				} catch (InterruptedException e) {
					// An interrupt closes this reader, so later reads and writes fail, and comes
					// out as an InterruptedIOException that carries the interrupt's stack trace.
					close();
					InterruptedIOException ioe = new InterruptedIOException();
					ioe.setStackTrace(e.getStackTrace());
					throw ioe;
				}
			}
			// Items queued before the writer closed can still be drained, but a closed reader gets
			// none of them.
			if (owner.readerClosed) {
				throw new IOException("PipedStream closed");
			}
			value = owner.buffer.removeFirst();
		}
		return value;
	}

	@Override
	public int available() {
		synchronized (owner.buffer) {
			// Reports 1 when any object is queued; it is not a byte count.
			return owner.buffer.isEmpty() ? 0 : 1;
		}
	}
}
