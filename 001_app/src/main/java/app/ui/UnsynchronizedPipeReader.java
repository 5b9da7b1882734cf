/*
 * Reading half of an in-memory pipe that takes values from the buffer shared through StreamPair,
 * with no locking. Each typed read removes the front object and casts it, so reads must follow the
 * type order of the writes or a ClassCastException results. Closing only sets the owner's reader
 * flag.
 */
package app.ui;

import java.io.IOException;
import java.math.BigDecimal;

import lib.util.BitArray;
import lib.util.XDate;
import lib.util.XTime;

final class UnsynchronizedPipeReader implements DataReader {
	final StreamPair owner;
	
	UnsynchronizedPipeReader(StreamPair owner) {
		this.owner = owner;
	}
	
	@Override
	public int readTag() {
		// The value must be an Integer, which the writer's writeInt and writeByte store.
		return ((Integer)readValue()).intValue();
	}

	@Override
	public short readShort() {
		return ((Short)readValue()).shortValue();
	}
	
	@Override
	public int readLength() {
		return ((Integer)readValue()).intValue();
	}
	
	@Override
	public long readLong() {
		return ((Long)readValue()).longValue();
	}
	
	@Override
	public BigDecimal readDecimal() {
		return (BigDecimal)readValue();
	}
	
	@Override
	public boolean readBoolean() {
		return ((Boolean)readValue()).booleanValue();
	}

	@Override
	public String readString() {
		return (String)readValue();
	}
	
	@Override
	public XDate readDate() {
		return (XDate)readValue();
	}
	
	@Override
	public XTime readTime() {
		return (XTime)readValue();
	}
	
	@Override
	public void readBytes(byte[] buffer, int offset, int count) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void readStrings(String[] values) {
		// Reads one value per slot, in order; an empty array reads nothing.
		for (int i = 0; i < values.length; i++) {
			values[i] = (String)readValue();
		}
	}

	@Override
	public void readInto(BitArray bits) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object readValue() {
		try {
			// Once closed, every read fails even if values remain in the buffer.
			if (owner.readerClosed)
				throw new IOException("PCStream closed");
			
			return owner.buffer.removeFirst();
		}
		catch (IOException ex) {
			throw UnsynchronizedPipeReader.<RuntimeException>uncheckedThrow(ex);
		}
	}
		
	@Override
	public Object readTyped(int typeCode, int decimalPlaces) {
		throw new UnsupportedOperationException();
	}
		
	@Override
	public int available() {
		// Gives 1 rather than the element count, so callers learn only whether a value is waiting.
		return owner.buffer.isEmpty() ? 0 : 1;
	}
	
	@Override
	public void close() {
		owner.readerClosed = true;
	}
	
	/** Lanza la excepción recibida sin declararla. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException uncheckedThrow(Throwable ex) throws T {
		// The cast is unchecked after erasure, so a checked IOException leaves through callers
		// without being declared; the return type lets callers write throw.
		throw (T)ex;
	}
}
