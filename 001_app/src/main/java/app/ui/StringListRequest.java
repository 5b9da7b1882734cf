/*
 * Sends a list of strings to the client as a result with one column. serialize writes the column
 * header, using value as the column name, and step writes every item in one go. Streamed mode
 * writes a queue of one-element rows, and buffered mode writes one length-prefixed byte block.
 * isExhausted is always false, and release and close do nothing.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Iterator;

import lib.util.BitArray;

/**
 * Devuelve una lista de cadenas.
 * Permite devolver los valores en formato de secuencia
 * de valores.
 * 
 */

public final class StringListRequest extends BaseCursor {
	private String value;
	private ArrayList items;

	public StringListRequest(boolean streamed, String value, ArrayList items) {
		super(streamed);
		this.value = value;
		this.items = items;
	}

	@Override
	public void serialize(DataWriter writer) {
		writer.writeByte(7);		// Tipo de mensaje servidor: Comodines
		writer.writeBoolean(false);
		
		writer.writeString("STRING");
		writer.writeShort(1);
		writer.writeString(value);
		writer.writeShort(8);

		writer.writeByte(9);			// Tipo interno: ResultSet
		writer.writeShort(-1);
		writer.writeShort(0);			// Las cadenas no tienen decimales
	}

	@Override
	public void close() {
	}
	
	@Override
	public boolean isExhausted() {
		return false;
	}
	
	@Override
	public void release() {
	}
	
	@Override
	public void step(DataReader reader, DataWriter writer) {
		
		if (isStreamed())
			writeRows(writer);
		else
			writeBuffered(writer);
	}
	
	private void writeRows(DataWriter writer) {
		writer.writeByte(8);		// Código de operación
		writer.writeBoolean(true);	// Hay datos
		
		ObjectQueue buffer = new ObjectQueue();
		for (Iterator iter = items.iterator(); iter.hasNext();) {
			String str = (String)iter.next();
			Object[] row = new Object[]{str};
			buffer.add(row);
		}
		
		writer.writeRaw(buffer);
	}
	
	private void writeBuffered(DataWriter writer) {
		writer.writeByte(8);		// Código de operación
		writer.writeBoolean(true);	// Hay datos
		
		ByteArrayWriter bs = new ByteArrayWriter();
		BinaryDataWriter bw = new BinaryDataWriter(bs);
		BitArray rowAvailable = new BitArray(1);
		
		// Each item gets a one-bit null mask, followed by the string only when the item is
		// non-null; the same BitArray is reused, with its bit reset for each item.
		for (Iterator iter = items.iterator(); iter.hasNext();) {
			String str = (String)iter.next();
			
			if (str == null) {
				rowAvailable.setBit(0, false);
				bw.writeBuffer(rowAvailable);
			}
			else {
				rowAvailable.setBit(0, true);
				bw.writeBuffer(rowAvailable);
				bw.writeString(str);
			}
		}
		
		// The block length goes first, so the reader knows how many bytes of rows follow.
		int cDatos = bs.size();
		writer.writeInt(cDatos);
		writer.writeRange(bs.getBuffer(), 0, cDatos);
	}
}
