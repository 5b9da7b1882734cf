/*
 * Puts values into the queue that a PipedStreamPair shares with its PipeReader, boxing primitives.
 * writeByte and writeInt both queue an Integer, so either pairs with readTag or readLength.
 * writeObject deep-copies its value first so later changes by the caller do not reach the reader,
 * while writeRaw queues the object itself. A waiting reader is woken by flush, not by each write;
 * otherwise it sees new items only when its one-second wait runs out.
 */
package app.ui;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lib.util.BitArray;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;
import lombok.SneakyThrows;

final class PipeWriter implements DataWriter {

	final PipedStreamPair owner;

	PipeWriter(PipedStreamPair owner) {
		this.owner = owner;
	}

	@Override
	public void writeByte(int v) {
		enqueue(Integer.valueOf(v));
	}

	// short

	@Override
	public void writeShort(int v) {
		// Keeps only the low 16 bits: 70000 is queued as 4464.
		enqueue(Short.valueOf((short) v));
	}

	// int

	@Override
	public void writeInt(int v) {
		enqueue(Integer.valueOf(v));
	}

	// long

	@Override
	public void writeLong(long v) {
		enqueue(Long.valueOf(v));
	}

	// decimal

	@Override
	public void writeDecimal(BigDecimal v) {
		enqueue(v);
	}

	// boolean
	
	@Override
	public void writeBoolean(boolean v) {
		enqueue(Boolean.valueOf(v));
	}

	// string

	@Override
	public void writeString(String v) {
		enqueue(v);
	}

	// date

	@Override
	public void writeDate(XDate date) {
		enqueue(date);
	}

	// time

	@Override
	public void writeTime(XTime time) {
		enqueue(time);
	}

	// bytes

	@Override
	public void writeBytes(byte[] val) {
		throw new UnsupportedOperationException();
	}

	// range

	@Override
	public void writeRange(byte[] buf, int off, int cnt) {
		throw new UnsupportedOperationException();
	}

	// buffer

	@Override
	public void writeBuffer(BitArray data) {
		throw new UnsupportedOperationException();
	}

	// object

	@Override
	public void writeObject(Object o) {
		enqueue(copyValue(o));
	}
	
	// value
	
	@Override
	public void writeValue(Object v, int tag, int length) {
		throw new UnsupportedOperationException();
	}

	@SneakyThrows
	private Object copyValue(Object o) {
		// Values that TypeCodes.isNullable accepts pass uncopied. Lists become an XArray and an
		// XMap becomes a new XMap, both copied element by element. Byte arrays are cloned, and any
		// other type throws IOException.
		if (TypeCodes.isNullable(o)) {
			return o;
		}
		if (o instanceof List) {
			return copyList((List<?>) o);
		}
		if (o instanceof XMap) {
			return copyMap((XMap) o);
		}
		if (o instanceof byte[]) {
			final byte[] value = (byte[]) o;
			byte[] copy;
			System.arraycopy(value, 0, copy = new byte[value.length], 0, value.length);
			return copy;
		}
		throw new IOException("Tipo err\u00f3neo:: " + o.getClass().getCanonicalName());
	}

	private List copyList(List list) {
		final XArray copy = new XArray(list.size());
		for (Object o : list) { 
			copy.add(copyValue(o));
		}
		return copy;
	}

	private XMap copyMap(XMap map) {
		final XMap copy = new XMap();
		Iterator i = map.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry) i.next();
			copy.put(entry.getKey(), copyValue(entry.getValue()));
		}
		return copy;
	}

	@SneakyThrows
	private void enqueue(Object obj) {
		synchronized (owner.buffer) {
			// Fails once either end has closed; it adds without notifying and leaves the wake-up
			// to flush.
			if (owner.readerClosed || owner.writerClosed) {
				throw new IOException("PipedStream closed");
			}
			owner.buffer.add(obj);
		}
	}

	@Override
	public void writeRaw(Object obj) {
		enqueue(obj);
	}

	@Override
	public void flush() {
		synchronized (owner.buffer) {
			// Wakes one thread waiting on the queue.
			owner.buffer.notify();
		}
	}
	
	@Override
	public void close() {
		// Flushes first so a waiting reader drains what is queued; once the flag is set, further
		// writes fail, and so does a reader that finds the queue empty.
		flush();
		owner.writerClosed = true;
	}
}
