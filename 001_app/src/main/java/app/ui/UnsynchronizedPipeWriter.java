/*
 * Writing half of the pipe: each write boxes its value and appends it to the owner's buffer, from
 * which the reader takes values in the same order. writeObject first copies lists, XMaps and byte
 * arrays so the queued value is separate from the caller's object. Values that
 * TypeCodes.isNullable accepts go in as given, and any other type raises BadColumnTypeException
 * with its class name. Writes fail once either end is closed, and flush has nothing to push.
 */
package app.ui;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lib.util.BitArray;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

final class UnsynchronizedPipeWriter implements DataWriter {
	final StreamPair owner;
	
	UnsynchronizedPipeWriter(StreamPair owner) {
		this.owner = owner;
	}
	
	@Override
	public void writeByte(int v) {
		// Stored as an Integer, so readTag or readLength can read it back.
		writeValue(v);
	}
	
	@Override
	public void writeShort(int v) {
		// Narrowed so readShort's cast to Short succeeds; 70000 becomes 4464.
		writeValue((short)v);
	}
	
	@Override
	public void writeInt(int v) {
		writeValue(v);
	}
	
	@Override
	public void writeLong(long v) {
		writeValue(v);
	}
	
	@Override
	public void writeDecimal(BigDecimal v) {
		writeValue(v);
	}
	
	@Override
	public void writeBoolean(boolean v) {
		writeValue(v);
	}
	
	@Override
	public void writeString(String v) {
		writeValue(v);
	}

	@Override
	public void writeDate(XDate v) {
		writeValue(v);
	}
	
	@Override
	public void writeTime(XTime v) {
		writeValue(v);
	}
	
	@Override
	public void writeBytes(byte[] v) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void writeRange(byte[] buffer, int offset, int count) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void writeBuffer(BitArray buffer) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void writeObject(Object v) {
		
		v = copyValue(v);
		
		writeValue(v);
	}
	
	@Override
	public void writeValue(Object value, int typeCode, int size) {
		throw new UnsupportedOperationException();
	}
		
	private Object copyValue(Object value) {
		
		// Checked before the List and XMap tests, so accepted values are never rebuilt.
		if (TypeCodes.isNullable(value))
			return value;
			
		if (value instanceof List)
			return copyList((List)value);
			
		if (value instanceof XMap)
			return copyMap((XMap)value);
		
		Class vType = value.getClass();
		// Only byte arrays are copied here; any other array or class reaches the exception.
		if (vType == byte[].class) {
			byte[] baOri = (byte[])value;
			byte[] baDst = new byte[baOri.length];
			System.arraycopy(baOri, 0, baDst, 0, baDst.length);
			value =  baDst;				
		}
		else
			throw new BadColumnTypeException(vType.getCanonicalName());
		
		return value;
	}

	private List copyList(List list) {
		
		// Elements are copied recursively, so nested lists and maps are rebuilt; the result is
		// always an XArray whatever List came in.
		XArray dstList = new XArray(list.size());
		for (Object value : list) {
			value = copyValue(value);
			dstList.add(value);
		}
			
		return dstList;
	}

	private XMap copyMap(XMap map) {
		
		XMap dstMap = new XMap();
		Set<Map.Entry> entrySet = map.entrySet();
		for (Map.Entry entry : entrySet) {
			Object value = entry.getValue();
			value = copyValue(value);
			// Keys are reused as they are; only the values are copied.
			dstMap.put(entry.getKey(), value);
		}
			
		return dstMap;
	}

	private void writeValue(Object value) {
		try {
			// Unlike the reader, which checks only its own flag, writing stops when either end is
			// closed.
			if (owner.readerClosed || owner.writerClosed)
				throw new IOException("PCStream closed");
			
			owner.buffer.add(value);
		}
		catch (IOException ex) {
			throw UnsynchronizedPipeWriter.<RuntimeException>uncheckedThrow(ex);
		}
	}
	
	@Override
	public void writeRaw(Object value) {
		writeValue(value);
	}
	
	@Override
	public void flush() {
	}

	@Override
	public void close() {
		owner.writerClosed = true;
	}
	
	/** Lanza la excepción recibida sin declararla. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException uncheckedThrow(Throwable ex) throws T {
		throw (T)ex;
	}
}
