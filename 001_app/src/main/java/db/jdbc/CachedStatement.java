/*
 * Holds one parsed SQL statement, its parameter values and its server statement id, and runs it
 * over the session's binary protocol. obtain first tries to reuse a closed statement from the LRU
 * cache. Otherwise the constructor parses the SQL, or copies the parse tree from a live statement
 * with the same text in cacheMap. The first execution prepares the statement on the server or
 * borrows a live statement's id, then registers itself in cacheMap; later executions run again by
 * id. close returns an executed statement to the LRU cache, evicting and closing the oldest
 * entries while the cache is full.
 */
package db.jdbc;

import app.ui.QuerySyntaxException;
import app.ui.SqlToken;
import app.ui.ChunkedStream;
import app.ui.LruCache;
import app.ui.ArrayCodec;
import app.ui.DataReader;
import app.ui.DataWriter;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import lib.util.XArray;
import lib.util.XMap;

public final class CachedStatement extends BaseStatement {
	private final String sql;
	private final XArray template;
	private final Object[] paramValues;
	private ArrayList streams;
	private Map cacheMap;
	private LruCache owner;
	/**
	 * Marks a slot not set since the last execution; such slots are left out of the message, while
	 * null is sent as a value.
	 */
	private static final Object UNSET = new Object();

	private CachedStatement(Session connection, Map cacheMap, LruCache owner, String sql) throws SQLException {
		super(connection);
		this.connection = connection;
		this.cacheMap = cacheMap;
		this.owner = owner;
		this.sql = sql;

		CachedStatement template2 = (CachedStatement) cacheMap.get(sql);
		if (template2 == null) {
			try {
				this.template = connection.getRegistry().parse(sql);
			} catch (QuerySyntaxException ex) {
				// The SQL text is appended to the parser's message, and the parser's stack trace
				// is kept.
				SQLException ex2 = new SQLException(ex.getMessage() + "\n" + sql);
				ex2.setStackTrace(ex.getStackTrace());
				throw ex2;
			}
			// One slot for each PARAMETER_TOKEN found at any depth of the parse tree.
			this.paramValues = new Object[countLobs(template)];
		} else {
			this.template = template2.template;
			this.paramValues = new Object[template2.paramValues.length];
		}
		Arrays.fill(paramValues, UNSET);
	}

	public static CachedStatement obtain(Session connection, Map cacheMap, LruCache owner, String sql)
			throws SQLException {
		// remove takes the entry out of the cache, so two wrappers never share one reused
		// statement.
		CachedStatement template = (CachedStatement) owner.remove(sql);
		if (template == null) {
			return new CachedStatement(connection, cacheMap, owner, sql);
		} else {
			template.cacheMap = cacheMap;
			template.owner = owner;
			// A reused statement's slots become null, not UNSET, so its first execution sends
			// every parameter explicitly.
			template.clearValues();
			template.setFetchSize(0);
			return template;
		}
	}

	private boolean runStatement() throws IOException, SQLException {
		connection.drainCallbacks();
		DataReader input = connection.getInput();
		DataWriter out = connection.getOutput();
		CachedStatement prepared = null;
		// 3: preparar la sentencia, 4: reutilizar una ya preparada, 6: ejecutar de nuevo
		if (statementId == 0) {
			// Not executed yet: if another live statement already prepared this SQL, opcode 4
			// reuses its id and copies its cursor; otherwise opcode 3 sends the whole parse tree.
			prepared = (CachedStatement) cacheMap.get(sql);
			if (prepared == null) {
				out.writeByte(3);
				out.writeBoolean(connection.isAutoCommit());
				ArrayCodec.writeArray(out, template);
			} else {
				out.writeByte(4);
				out.writeBoolean(connection.isAutoCommit());
				out.writeInt(prepared.statementId);
				if (prepared.resultSet != null) {
					resultSet = new RowCursor(prepared.resultSet);
				}
			}
		} else {
			out.writeByte(6);
			out.writeBoolean(connection.isAutoCommit());
			out.writeInt(statementId);
		}
		// After the opcode and auto-commit flag (plus the id, when known) come the fetch size, a
		// flag for having no cursor yet, then the parameters.
		out.writeShort(fetchSize);
		out.writeBoolean(resultSet == null);
		writeParams(input, out);
		out.flush();
		connection.setPendingMessage(sql);
		// First execution: read the id the server assigned and publish this statement in cacheMap
		// so later statements with the same SQL can use opcode 4.
		if (statementId == 0) {
			connection.readResponse(prepared == null ? 3 : 4);
			statementId = input.readLength();
			if (resultSet != null) {
				resultSet.setStatementId(statementId);
			}
			cacheMap.put(sql, this);
		} else {
			connection.readResponse(6);
		}
		updateCount = input.readLength();
		// An update count of -1 means rows: the existing cursor is reopened when the server's flag
		// is false, otherwise a new cursor is made; any other negative count raises
		// AssertionError.
		if (updateCount == -1) {
			if (!input.readBoolean() && resultSet != null) {
				resultSet.reopen(fetchSize);
			} else {
				resultSet = new RowCursor(connection, statementId, fetchSize);
			}
			resultSet.prefetch();
		} else {
			if (updateCount < 0) {
				throw new AssertionError();
			}
			resultSet = null;
		}
		// Values are used once per execution, so slots go back to UNSET and the next run sends
		// only what was set again.
		Arrays.fill(paramValues, UNSET);
		if (streams != null) {
			streams.clear();
		}
		return resultSet != null;
	}

	public boolean execute() {
		try {
			validateSql(sql);
			try {
				return runStatement();
			} catch (IOException ex) {
				SQLException ex2 = new SQLException(ex.toString());
				ex2.setStackTrace(ex.getStackTrace());
				throw ex2;
			}
		} catch (Throwable ex) {
			// Checked exceptions, including the SQLException built from an IOException, are
			// rethrown unchecked so this method needs no throws clause.
			throw sneakyThrow(ex);
		}
	}

	@Override
	public void close() {
		// A null cacheMap means the statement is already closed or was handed to
		// closeServerCursor, so repeat calls do nothing.
		if (cacheMap == null) {
			return;
		}

		// Never executed, so there is no server id worth caching; only the references are dropped.
		if (statementId == 0) {
			connection = null;
			resultSet = null;
			cacheMap = null;
			owner = null;
			return;
		}

		try {
			cacheMap.remove(sql);
			// Evicts until there is room, closing each evicted statement's server cursor; if an
			// entry for this SQL is already cached, this statement closes its own cursor instead.
			while (owner.isFull()) {
				((CachedStatement) owner.evictOldest()).closeServerCursor();
			}
			if (owner.get(sql) == null) {
				owner.put(sql, this);
			} else {
				closeServerCursor();
			}
		} finally {
			cacheMap = null;
			owner = null;
		}
	}

	@Override
	protected void closeServerCursor() {
		// Clearing these first makes a later close return at once.
		cacheMap = null;
		owner = null;
		super.closeServerCursor();
	}

	public RowCursor getRows() throws SQLException {
		if (!execute()) {
			throw new SQLException("La sentencia no devuelve un ResultSet");
		}
		return resultSet;
	}

	public int countUpdates() {
		execute();
		if (resultSet != null) {
			updateCount = 0;
			// Rows are counted by reading the cursor to its end.
			while (resultSet.next()) {
				updateCount++;
			}
		}
		return updateCount;
	}

	public void clearValues() {
		Arrays.fill(paramValues, null);
		if (streams != null) {
			streams.clear();
		}
	}

	public void setValue(int parameterIndex, Object x) {
		paramValues[parameterIndex - 1] = x;
	}

	/**
	 * Walks nested XArray elements and XMap values, replacing each InputStream in place with a
	 * ChunkedStream recorded in streams, in visiting order.
	 */
	private Object wrapStreams(Object value) {
		if (value instanceof InputStream) {
			if (streams == null) {
				streams = new ArrayList();
			}
			ChunkedStream chunked = new ChunkedStream((InputStream) value);
			streams.add(chunked);
			return chunked;
		} else if (value instanceof XArray) {
			XArray xa = (XArray) value;
			int l = xa.size();
			for (int i = 0; i < l; i++) {
				Object oi = xa.get(i);
				Object sub = wrapStreams(oi);
				if (oi != sub) {
					xa.set(i, sub);
				}
			}
		} else if (value instanceof XMap) {
			XMap xm = (XMap) value;
			for (Iterator itr = xm.entrySet().iterator(); itr.hasNext();) {
				Map.Entry item = (Map.Entry) itr.next();
				Object oi = item.getValue();
				Object sub = wrapStreams(oi);
				if (oi != sub) {
					item.setValue(sub);
				}
			}
		}
		return value;
	}

	private void writeParams(DataReader input, DataWriter out) {
		int count = 0;
		for (Object x : paramValues) {
			if (x != UNSET) {
				count++;
			}
		}

		// Only set slots are sent, each as its one-based index and value, after a one-byte count;
		// slots [UNSET, 5, null] send count 2, then 2 with 5 and 3 with null.
		out.writeByte(count);
		if (count == 0) {
			return;
		}

		for (int i = 0; i < paramValues.length; i++) {
			Object x = paramValues[i];
			if (x != UNSET) {
				out.writeByte(i + 1);
				out.writeObject(wrapStreams(x));
			}
		}

		// Stream contents are pumped after all the values, and only on local connections.
		if (streams != null && !streams.isEmpty() && connection.isLocal()) {
			Iterator itr = streams.iterator();
			while (itr.hasNext()) {
				ChunkedStream cis = (ChunkedStream) itr.next();
				cis.pump(input, out);
			}
		}
	}

	private int countLobs(ArrayList tokens) {
		int count = 0;
		int i = 0;
		for (int l = tokens.size(); i < l; i++) {
			Object object = tokens.get(i);
			if (object instanceof ArrayList) {
				count += countLobs((ArrayList) object);
			} else if (object instanceof SqlToken) {
				SqlToken token = (SqlToken) object;
				if (token.getCode() == SqlToken.PARAMETER_TOKEN) {
					count++;
				}
			} else {
				// The parse tree may hold only nested lists and SqlTokens; for example, [token, ?,
				// [?, ?]] counts 3.
				throw new AssertionError();
			}
		}
		return count;
	}

	public int getParamCount() {
		return paramValues.length;
	}

	// Relanza excepciones comprobadas sin declararlas
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so the compiler accepts any
		// Throwable; the return type lets callers write throw sneakyThrow(ex).
		throw (T) thrown;
	}
}
