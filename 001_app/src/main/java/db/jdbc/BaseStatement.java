/*
 * Runs SQL text through a shared Session, keeping the server statement id, fetch size, last update
 * count and current RowCursor between calls. execute turns the text into bind values through the
 * session registry. executeBound then writes one request and reads the reply, which is either an
 * update count or a cursor that is built and prefetched at once. Nothing exists on the server
 * until the first execution returns an id, which release and close then depend on.
 */
package db.jdbc;

import app.ui.ArrayCodec;
import app.ui.DataReader;
import app.ui.DataWriter;
import app.ui.QuerySyntaxException;

import java.io.IOException;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Lógica de ejecución SQL del driver a través de la conexión compartida.
 */
public class BaseStatement {
	protected Session connection;
	protected RowCursor resultSet;
	protected int statementId;
	protected int fetchSize;
	/**
	 * -1 means no count: either nothing has run yet or the last execution produced a result set.
	 */
	protected int updateCount = -1;

	public BaseStatement(final Session connection) {
		this.connection = connection;
	}

	public final void release() {
		// Id 0 means the server never assigned one, so there is nothing to hand to the session.
		if (this.statementId != 0) {
			this.connection.addCallback(this);
		}
	}

	private boolean executeBound(final XArray bindVars) {
		try {
			this.connection.drainCallbacks();
			final DataReader in = this.connection.getInput();
			final DataWriter out = this.connection.getOutput();

			// Without an id the request uses opcode 2 and sends no id. Once the server has
			// returned one, opcode 6 carries it so the same statement runs again.
			if (this.statementId == 0) {
				out.writeByte(2);
				out.writeBoolean(this.connection.isAutoCommit());
			} else {
				out.writeByte(6);
				out.writeBoolean(this.connection.isAutoCommit());
				out.writeInt(this.statementId);
			}

			out.writeShort(this.fetchSize);
			out.writeBoolean(true);
			ArrayCodec.writeArray(out, bindVars);
			out.flush();

			if (this.statementId == 0) {
				this.connection.readResponse(2);
				this.statementId = in.readLength();
			} else {
				this.connection.readResponse(6);
			}

			this.updateCount = in.readLength();

			// -1 announces a result set, and the server must then send true. RowCursor reads the
			// column description before prefetch reads the first rows. Any other negative count
			// throws, while a count such as 3 clears resultSet so execute returns false.
			if (this.updateCount == -1) {
				if (!in.readBoolean()) {
					throw new SQLException();
				}

				this.resultSet = new RowCursor(this.connection, this.statementId, this.fetchSize);
				this.resultSet.prefetch();
			} else {
				if (this.updateCount < 0) {
					throw new SQLException();
				}

				this.resultSet = null;
			}

			return this.resultSet != null;
		} catch (Throwable error) {
			throw sneakyThrow(error);
		}
	}

	public final RowCursor executeQuery(String sql) throws SQLException {
		if (this.execute(sql)) {
			return this.resultSet;
		} else {
			throw new SQLException("La sentencia no devuelve un ResultSet");
		}
	}

	public final int executeUpdate(String sql) {
		this.execute(sql);
		// When the SQL returned rows, the count is the number of rows walked to the end, so 4 rows
		// give 4, and the cursor is consumed doing so.
		if (this.resultSet != null) {
			this.updateCount = 0;
			while (this.resultSet.next()) {
				++this.updateCount;
			}
		}
		return this.updateCount;
	}

	protected void closeServerCursor() {
		try {
			if (this.statementId == 0) {
				this.connection = null;
				this.resultSet = null;
			} else {
				try {
					// permite capturar una IOException lanzada sin declarar
					if (false) {
						throw (IOException) null;
					}
					final DataWriter out = this.connection.getOutput();
					out.writeByte(5);
					out.writeInt(this.statementId);

					// Only a remote session flushes and waits for the opcode 5 reply; a local one
					// leaves the request written but not flushed.
					if (!this.connection.isLocal()) {
						out.flush();
						this.connection.readResponse(5);
					}
				} catch (IOException ex) {
					SQLException sqlException = new SQLException(ex.toString());
					sqlException.setStackTrace(ex.getStackTrace());
					throw sqlException;
				} finally {
					// Runs even when writing fails, so the statement is always detached; close
					// then does nothing more because connection is null.
					this.statementId = 0;
					this.connection = null;
					this.resultSet = null;
				}

			}
		} catch (Throwable error) {
			throw sneakyThrow(error);
		}
	}

	public void close() {
		if (this.connection != null) {
			this.closeServerCursor();
		}
	}

	public final boolean execute(String sql) {
		try {
			validateSql(sql);
			try {
				// permite capturar una IOException lanzada sin declarar
				if (false) {
					throw (IOException) null;
				}
				this.connection.setPendingMessage(sql);
				return this.executeBound(this.connection.getRegistry().parse(sql));
			} catch (QuerySyntaxException syntaxException) {
				// Syntax errors carry the offending SQL on a second line of the message.
				SQLException sqlException = new SQLException(syntaxException.getMessage() + "\n" + sql);
				sqlException.setStackTrace(syntaxException.getStackTrace());
				throw sqlException;
			} catch (IOException ex) {
				SQLException sqlException = new SQLException(ex.toString());
				sqlException.setStackTrace(ex.getStackTrace());
				throw sqlException;
			}
		} catch (Throwable error) {
			throw sneakyThrow(error);
		}
	}

	public final RowCursor getResultSet() {
		return this.resultSet;
	}

	public final int getUpdateCount() {
		return this.updateCount;
	}

	public final void setFetchSize(final int size) throws SQLException {
		// Zero is accepted, and an already open cursor receives the new size as well.
		if (size < 0) {
			throw new SQLException("Fetch Size debe ser >= 0");
		} else {
			this.fetchSize = size;
			if (this.resultSet != null) {
				this.resultSet.setFetchSize(size);
			}

		}
	}

	public final int getFetchSize() {
		return this.fetchSize;
	}

	/** Punto de revisión de cada sentencia antes de enviarla; no hace nada. */
	public static void validateSql(String sql) {
	}

	/** Relanza cualquier excepción sin necesidad de declararla. */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call site, so checked exceptions pass with no
		// throws clause; the return type only lets callers write throw.
		throw (T) thrown;
	}
}
