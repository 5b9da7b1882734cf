package db.jdbc;

import app.ui.ChunkedStream;
import app.ui.DataReader;
import app.ui.DataWriter;
import app.ui.ObjectQueue;
import app.ui.StreamValueReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

import lib.util.BitArray;
import lombok.SneakyThrows;

/**
 * Cursor sobre el resultado de una consulta SELECT.
 *
 * <h3>Estrategias de transferencia</h3>
 * <ul>
 *   <li><b>Bloque de objetos:</b> si la entrada no es un {@link StreamValueReader},
 *       cada RESULTSET_NEXT devuelve un {@link ObjectQueue} con las filas del paquete.</li>
 *   <li><b>Fila a fila ({@code fetchSize == 1}):</b> cada RESULTSET_NEXT devuelve
 *       como mucho una fila, precedida de sus indicadores de fin y de fila.</li>
 *   <li><b>Flujo de bytes:</b> en otro caso, cada RESULTSET_NEXT devuelve un bloque
 *       de bytes con varias filas.</li>
 * </ul>
 */
public final class RowCursor {
	private final Session connection;
	private final ColumnMetaData metaData;

	private int statementId;
	private int fetchSize;

	private final int[] columnTypes;
	private final int[] columnSizes;

	private final String tableName;
	private final String[] columnNames;
	/**
	 * Maps each interned column name to its 1-based JDBC index. findColumnIndex also tries the
	 * upper-cased name.
	 */
	private final HashMap columnIndexMap;

	private final boolean forwardOnly;
	private boolean wasNull;
	/**
	 * Set by prefetch in row-by-row mode when the first row is already in currentRow, so the first
	 * next() returns it without sending a request.
	 */
	private boolean prefetched;
	private boolean hasRow;
	/**
	 * Once true, no further fetch request is sent, and the cursor ends when the current block or
	 * batch is used up.
	 */
	private boolean exhausted;

	private final BitArray sentColumns; // null → modo bloque

	private Object[] currentRow;
	private StreamValueReader rowBatch;
	/**
	 * Reused between batches, and the next fetchBatch overwrites its contents. A batch must
	 * therefore be fully read before another is fetched, which nextFromRowBatch ensures by
	 * refetching only at available() == 0.
	 */
	private byte[] buffer;
	private ObjectQueue rowBlock;

	public RowCursor(final Session connection, final int statementId, int fetchSize) {
		try {
			this.statementId = statementId;
			this.connection = connection;
			try {
				// permite capturar una IOException lanzada sin declarar
				if (false) {
					throw (IOException) null;
				}
				final DataReader in = this.connection.getInput();
				// The header is read in this order: forward-only flag, table name, column count
				// and names, then one type per column. ColumnMetaData then reads its own response
				// from the same input, so this order cannot change.
				this.connection.readResponse(7);

				this.forwardOnly = in.readBoolean();
				// Forward-only cursors always fetch one row per request, and setFetchSize leaves
				// them at 1.
				this.fetchSize = this.forwardOnly ? 1 : fetchSize;
				this.tableName = in.readString().intern();

				this.columnNames = new String[in.readShort()];
				in.readStrings(this.columnNames);

				this.columnIndexMap = new HashMap();
				this.columnTypes = new int[this.columnNames.length];

				for (int i = 0; i < this.columnNames.length; ++i) {
					this.columnNames[i] = this.columnNames[i].intern();
					this.columnIndexMap.put(this.columnNames[i], i + 1);
					this.columnTypes[i] = in.readShort();
				}
				this.metaData = new ColumnMetaData(this.connection, this.tableName, this.columnNames);
				this.columnSizes = metaData.getColumnDisplaySizes();
				this.currentRow = new Object[this.columnNames.length];
				// Only a StreamValueReader input carries per-row column bitmaps. Any other input
				// uses whole-object blocks.
				this.sentColumns = in instanceof StreamValueReader ? new BitArray(this.columnNames.length) : null;
			} catch (IOException ex) {
				SQLException sqlException = new SQLException(ex.toString());
				sqlException.setStackTrace(ex.getStackTrace());
				throw sqlException;
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/** Constructor de copia — comparte metadatos, reinicia el estado de filas. */
	public RowCursor(RowCursor other) {
		this.connection = other.connection;
		this.tableName = other.tableName;
		this.columnNames = other.columnNames;
		this.columnTypes = other.columnTypes;
		this.columnIndexMap = other.columnIndexMap;
		this.forwardOnly = other.forwardOnly;
		this.metaData = other.metaData;
		this.fetchSize = other.fetchSize;
		this.columnSizes = other.columnSizes;
		// statementId stays 0 and all row flags start cleared, so setStatementId must be called
		// before next(). Only column data and metadata are shared with the source.
		this.currentRow = new Object[this.columnNames.length];
		this.sentColumns = other.sentColumns == null ? null
				: new BitArray(this.columnNames.length);
	}

	public void setStatementId(int statementId) {
		this.statementId = statementId;
	}

	/**
	 * Deja el cursor como recién abierto para una nueva ejecución de la misma sentencia, cuyo
	 * servidor no vuelve a enviar la descripción de columnas. Como en el constructor, un cursor de
	 * sólo avance lee de fila en fila.
	 */
	public void reopen(int fetchSize) {
		this.fetchSize = this.forwardOnly ? 1 : fetchSize;
		this.prefetched = false;
		this.hasRow = false;
		this.exhausted = false;
		this.wasNull = false;
		this.rowBatch = null;
		this.rowBlock = null;
	}

	/** Pre-lee el primer bloque pendiente en el flujo de entrada. */
	public void prefetch() {
		if (this.sentColumns == null) {
			this.fetchRowBlock();
		} else if (this.fetchSize == 1) {
			this.fetchRow();
			this.prefetched = this.hasRow;
			// Cleared so that column reads fail until next() hands over the prefetched row.
			this.hasRow = false;
		} else {
			this.fetchBatch();
		}
	}

	public boolean next() {
		try {
			try {
				// permite capturar una IOException lanzada sin declarar
				if (false) {
					throw (IOException) null;
				}
				return this.sentColumns == null ? this.nextFromRowBlock()
						: (this.fetchSize == 1 ? this.nextFromBatch() : this.nextFromRowBatch());
			} catch (IOException ex) {
				SQLException sqlException = new SQLException(ex.getMessage());
				sqlException.setStackTrace(ex.getStackTrace());
				throw sqlException;
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/** Avanza usando el byte booleano de continuación del servidor (fila a fila). */
	private boolean nextFromBatch() {
		if (this.prefetched) {
			this.prefetched = false;
			return this.hasRow = true;
		}
		if (this.exhausted) {
			return this.hasRow = false;
		}
		// The request is sent only after the exhausted check, so a finished cursor never writes to
		// the connection.
		this.sendFetchRequest();
		this.fetchRow();
		return this.hasRow;
	}

	/** Lee una fila del flujo de entrada; si no llega ninguna, marca el final. */
	@SneakyThrows
	private void fetchRow() {
		final DataReader in = this.connection.getInput();
		this.connection.readResponse(8);
		this.exhausted = in.readBoolean();
		if (this.hasRow = in.readBoolean()) {
			this.readRowValues(in);
		} else {
			// A missing row ends the cursor even when the server's flag said more would follow.
			this.exhausted = true;
		}
	}

	private boolean nextFromRowBlock() {
		// A new block is requested only when the current one is null or drained. An empty block
		// after the request ends the cursor.
		if (this.rowBlock == null || this.rowBlock.isEmpty()) {
			if (!this.exhausted) {
				this.sendFetchRequest();
				this.hasRow = false;
				this.fetchRowBlock();
			}
			if (this.rowBlock == null || this.rowBlock.isEmpty()) {
				return this.hasRow = false;
			}
		}

		this.hasRow = true;
		this.currentRow = (Object[]) this.rowBlock.removeFirst();
		assert this.currentRow.length == this.columnNames.length;

		for (int i = 0; i < this.currentRow.length; ++i) {
			final int type = this.columnTypes[i];
			// Type 7 values become their string form and type 15 values become the stream of their
			// ChunkedStream. Other types pass through unchanged. Nulls stay null.
			if (type == 7) {
				final Object value = this.currentRow[i];
				if (value != null) {
					this.currentRow[i] = value.toString();
				}
			} else if (type == 15) {
				final Object value = this.currentRow[i];
				if (value != null) {
					this.currentRow[i] = ((ChunkedStream) value).getInput();
				}
			}
		}

		return true;
	}

	@SneakyThrows
	private void fetchRowBlock() {
		final DataReader in = this.connection.getInput();
		this.connection.readResponse(8);
		this.exhausted = in.readBoolean();
		this.rowBlock = (ObjectQueue) in.readValue();
	}

	/** Avanza usando el flujo de bytes del servidor (varias filas por bloque). */
	private boolean nextFromRowBatch() {
		if (this.rowBatch == null || this.rowBatch.available() == 0) {
			if (!this.exhausted) {
				this.sendFetchRequest();
				this.hasRow = false;
				this.fetchBatch();
			}
			if (this.rowBatch == null || this.rowBatch.available() == 0) {
				return this.hasRow = false;
			}
		}
		this.hasRow = true;
		this.readRowValues(this.rowBatch);
		return true;
	}

	@SneakyThrows
	private void fetchBatch() {
		final DataReader in = this.connection.getInput();
		this.connection.readResponse(8);
		this.exhausted = in.readBoolean();

		int i = in.readLength();
		if (i > 0) {
			// The buffer grows to at least 7168 bytes. For example, a 200-byte batch allocates
			// 7168 and a 9000-byte batch allocates exactly 9000. Later, smaller batches reuse it.
			if (this.buffer == null || this.buffer.length < i) {
				this.buffer = new byte[Math.max(7168, i)];
			}

			in.readBytes(this.buffer, 0, i);
			this.rowBatch = new StreamValueReader(new ByteArrayInputStream(this.buffer, 0, i));
		} else {
			// A zero-length batch ends the cursor regardless of the flag read above.
			this.exhausted = true;
			this.rowBatch = null;
		}
	}

	private void sendFetchRequest() {
		BaseStatement.validateSql("RESULTSET_NEXT");
		final DataWriter out = this.connection.getOutput();
		// Request code 8 is answered by readResponse(8) in the fetch methods.
		out.writeByte(8);
		out.writeBoolean(this.connection.isAutoCommit());
		out.writeInt(this.statementId);
		out.writeShort(this.fetchSize);
		out.flush();
	}

	/**
	 * Lee los valores de una fila según el {@code BitArray} de columnas enviadas.
	 * Las columnas marcadas como {@code false} reciben {@code null}.
	 */
	private void readRowValues(DataReader in) {
		// The bitmap is read first and decides which columns follow. Unset columns become null
		// without consuming input.
		in.readInto(this.sentColumns);
		for (int i = 0; i < this.currentRow.length; ++i) {
			if (this.sentColumns.getBit(i)) {
				final int type = this.columnTypes[i];
				final Object value = this.currentRow[i] = in.readTyped(type, this.columnSizes[i]);
				if (type == 7) {
					this.currentRow[i] = value.toString();
				} else if (type == 15) {
					// Type 15 values are wrapped around this same input and the connection output.
					DataWriter out = this.connection.getOutput();
					this.currentRow[i] = ((ChunkedStream) value).asInputStream(in, out);
				}
			} else {
				this.currentRow[i] = null;
			}
		}
	}

	public boolean isWasNull() {
		return this.wasNull;
	}

	/**
	 * index is 1-based. wasNull reflects only the last value read.
	 */
	public Object getColumnValue(int index) throws SQLException {
		if (this.hasRow) {
			return (this.wasNull = (this.currentRow[index - 1] = this.currentRow[index - 1]) == null)
					? null : this.currentRow[index - 1];
		} else {
			throw new SQLException("No se ha leído ninguna fila");
		}
	}

	public Object getValueByName(String name) throws SQLException {
		return this.getColumnValue(this.findColumnIndex(name));
	}

	public int findColumnIndex(String name) throws SQLException {
		Integer index = (Integer) this.columnIndexMap.get(name);
		if (index == null) {
			// Only the exact name or its upper-cased form matches. Any other case mismatch throws.
			index = (Integer) this.columnIndexMap.get(name.toUpperCase());
			if (index == null) {
				throw new SQLException("Columna no encontrada: " + name);
			}
		}

		return index;
	}

	public ResultSetMetaData getMetaData() {
		return this.metaData;
	}

	public void setFetchSize(int size) {
		if (!this.forwardOnly) {
			fetchSize = size;
		}
	}

	/** Relanza cualquier excepción sin necesidad de declararla. */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
