package app.ui;

import lib.util.BitArray;

/**
 * Devuelve como resultado el número de registros de una tabla.
 * 
 */

public final class CountRequest extends BaseCursor {
	
	/**
	 * Constructor.
	 * 
	 * @param streamed modo de transferencia (streaming o en grupo)
	 * @param table tabla de la que se desea obtener el número de filas
	 */
	
	public CountRequest(boolean streamed, TableWriter table) {
		super(streamed);
		this.table = table;
	}

	@Override
	public void serialize(DataWriter writer) {
		final String paramName = "COUNT";
		
		writer.writeByte(7);		// Tipo de mensaje servidor: Comodines
		writer.writeBoolean(true);	// Proporcionar una lista por parametro HOST
		
		// Nombre de parametro
		writer.writeString(paramName);

		// Una sola columna de datos
		writer.writeShort(1);

		// Cabecera de fila

		writer.writeString(paramName);	// Nombre de columna
		writer.writeShort(3);			// Tipo de dato simple
		writer.writeByte(9); 			// Tipo interno: ResultSet
		writer.writeShort(4); 			// De hecho equivale a 4 bytes
		writer.writeShort(0);			// No tiene decimales
	}

	@Override
	public void step(DataReader reader, DataWriter writer) {
		if (isStreamed())
			writeCountRow(writer);
		else
			writeCountBuffer(writer);
	}

	private void writeCountRow(DataWriter writer) {
		writer.writeByte(8);		// Código de operación
		writer.writeBoolean(true);	// Hay datos
		
		ObjectQueue buffer = new ObjectQueue();
		Object[] row = new Object[]{ Integer.valueOf(table.getRowCount()) };
		buffer.add(row);
		
		writer.writeRaw(buffer);
	}

	private void writeCountBuffer(DataWriter writer) {
		BitArray rowAvailable = new BitArray(1);
		rowAvailable.setBit(0, true);	// Hay un registro
		byte[] fila = rowAvailable.getBytes();

		writer.writeByte(8);		// Código de operación
		writer.writeBoolean(true);	// Hay datos

		writer.writeBoolean(true);	// Fila diferida
		writer.writeBytes(fila);	// Valores no nulos
		writer.writeInt(table.getRowCount());	// Número de registros
	}

	@Override
	public void release() {
	}

	@Override
	public void close() {
	}
	
	@Override
	public boolean isExhausted() {
		return false;
	}

	private TableWriter table;
}
