/*
 * Runs one prepared query and walks its rows with a one-row lookahead: rowState is 0 with no
 * current row, 1 when the cursor sits on the copied row, and 2 when it has moved one row ahead for
 * peeking. Callers construct it, bind parameters with set, call run, loop on hasNext, get and
 * next, then close. Every failure leaves as the original exception through rethrow, so most
 * methods declare none.
 */
package db.jdbc;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import lib.util.XDate;
import lib.util.XTime;

/**
 * Wraps one prepared statement. run executes it and copies the first row into row, so get reads
 * that copy while hasRowAfter and peek read the live cursor.
 */
public final class SQLQuery {

	private PreparedStatement statement;
	private ResultSet resultSet;
	private ResultSetMetaData metaData;
	private Object[] row;
	/**
	 * Only next (to 1) and hasRowAfter (to 2) raise it; run and close reset it to 0.
	 */
	private int rowState; // 1 first row read, 2 second row read

	public SQLQuery(Connection con, String sql) {
		try {
			statement = con.prepareStatement(sql);
		} catch(Throwable e) {
			throw rethrow(e);
		}
	}

	public void set(int index, Object value) {
		try {
			statement.setObject(index, value);
		} catch(Throwable e) {
			throw rethrow(e);
		}
	}

	public void run() {
		try {
			rowState = 0;
			resultSet = statement.executeQuery();
			metaData = resultSet.getMetaData();
			int cols = metaData.getColumnCount();
			// The buffer is reused across runs while the column count stays the same, so a later
			// run with the same shape allocates nothing new.
			if (row == null || row.length != cols) {
				row = new Object[cols];
			}
			// Loads the first row, if any, so hasNext is meaningful right after run; an empty
			// result leaves rowState at 0.
			next();
		} catch(Throwable e) {
			throw rethrow(e);
		}
	}

	public boolean hasNext() {
		return rowState > 0;
	}

	/**
	 * Utilizado como control cuando se requiere leer las dos primeras filas para decidir
	 * el procesamiento que se realizará con los datos de la segunda fila.
	 */
	public boolean hasRowAfter() {
		try {
			// Advances the cursor only from state 1, so repeated calls never skip rows: in state 2
			// the test short-circuits and the answer stays true.
			if (rowState == 1 && resultSet.next()) {
				rowState = 2;
			}
			return rowState == 2;
		} catch(Throwable e) {
			throw rethrow(e);
		}
	}

	public void next() {
		try {
			// Trace: from 2 the cursor already holds the next row, so state drops to 1 and that
			// row is copied without moving; from 1 it drops to 0 and the cursor advances, landing
			// back on 1 if a row exists.
			if (rowState > 0) {
				rowState--;
			}
			if (rowState == 0 && resultSet.next()) {
				rowState = 1;
			}
			if (rowState > 0) {
				for (int i=0; i<row.length; i++) {
					row[i] = resultSet.getObject(i+1);
				}
			}
		} catch(Throwable e) {
			throw rethrow(e);
		}
	}

	public int findColumn(String name) throws SQLException {
		return resultSet.findColumn(name);
	}

	public String getColumnName(int index) throws SQLException {
		return metaData.getColumnName(index);
	}

	public int getColumnCount() throws SQLException {
		return metaData.getColumnCount();
	}

	public Object get(int index) {
		try {
			if (!hasNext()) {
				throw new SQLException("No hay una fila disponible");
			}
			// Indexes are 1-based as in JDBC; column 1 maps to row[0], and an out-of-range index
			// surfaces as ArrayIndexOutOfBoundsException.
			return row[index - 1];
		} catch(Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Utilizado cuando se requiere leer las dos primeras filas para decidir
	 * el procesamiento que se realizará con los datos de la segunda fila.
	 */
	public Object peek(int index) throws SQLException {
		if (!hasRowAfter()) {
			throw new SQLException("No hay dos filas disponibles");
		}
		// Reads from the cursor, which sits on the second row after hasRowAfter.
		return resultSet.getObject(index);
	}

	public Object get(String name) {
		try {
			// The name is resolved on the live result set, but the value comes from the copied
			// row.
			return get(resultSet.findColumn(name));
		} catch(Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Utilizado cuando se requiere leer las dos primeras filas para decidir
	 * el procesamiento que se realizará con los datos de la segunda fila.
	 */
	public Object peek(String name) throws SQLException {
		return peek(resultSet.findColumn(name));
	}

	private String asString(Object obj) {
		return obj == null ? null : obj.toString();
	}

	public String getString(int index) {
		return asString(get(index));
	}

	public String peekString(int index) throws SQLException {
		return asString(peek(index));
	}

	public String getString(String name) {
		return asString(get(name));
	}

	public String peekString(String name) throws SQLException {
		return asString(peek(name));
	}

	/**
	 * A null column reads as false; any non-Boolean value fails with ClassCastException.
	 */
	public boolean prvGetBoolean(Object obj) {
		return obj == null ? false : ((Boolean)obj).booleanValue();
	}

	public boolean getBoolean(int index) {
		return prvGetBoolean(get(index));
	}

	public boolean peekBoolean(int index) throws SQLException {
		return prvGetBoolean(peek(index));
	}

	public boolean getBoolean(String name) {
		return prvGetBoolean(get(name));
	}

	public boolean peekBoolean(String name) throws SQLException {
		return prvGetBoolean(peek(name));
	}

	public int prvGetInt(Object obj) {
		// Null reads as 0 and other numbers are narrowed, so a BigDecimal 3.7 yields 3.
		return obj == null ? 0 : ((Number)obj).intValue();
	}

	public int getInt(int index) {
		return prvGetInt(get(index));
	}

	public int peekInt(int index) throws SQLException {
		return prvGetInt(peek(index));
	}

	public int getInt(String name) {
		return prvGetInt(get(name));
	}

	public int peekInt(String name) throws SQLException {
		return prvGetInt(peek(name));
	}

	public Integer getInteger(int index) {
		// Unlike getInt, these casts keep null and fail on any other number type, such as a Long.
		return (Integer)get(index);
	}

	public Integer peekInteger(int index) throws SQLException {
		return (Integer)peek(index);
	}

	public Integer getInteger(String name) {
		return (Integer)get(name);
	}

	public Integer peekInteger(String name) throws SQLException {
		return (Integer)peek(name);
	}

	public BigDecimal getBigDecimal(int index) {
		return (BigDecimal)get(index);
	}

	public BigDecimal peekBigDecimal(int index) throws SQLException {
		return (BigDecimal)peek(index);
	}

	public BigDecimal getBigDecimal(String name) {
		return (BigDecimal)get(name);
	}

	public BigDecimal peekBigDecimal(String name) throws SQLException {
		return (BigDecimal)peek(name);
	}

	public XDate getDate(int index) {
		return (XDate)get(index);
	}

	public XDate peekDate(int index) throws SQLException {
		return (XDate)peek(index);
	}

	public XDate getDate(String name) {
		return (XDate)get(name);
	}

	public XDate peekDate(String name) throws SQLException {
		return (XDate)peek(name);
	}

	public XTime getTime(int index) {
		return (XTime)get(index);
	}

	public XTime peekTime(int index) throws SQLException {
		return (XTime)peek(index);
	}

	public XTime getTime(String name) {
		return (XTime)get(name);
	}

	public XTime peekTime(String name) throws SQLException {
		return (XTime)peek(name);
	}

	private char toChar(String str) throws SQLException {
		// Null and empty strings both map to the zero char, a single character is returned as is,
		// and anything longer is rejected.
		if (str == null) {
			return 0;
		}
		int len = str.length();
		if (len == 0) {
			return 0;
		}
		if (len == 1) {
			return str.charAt(0);
		}
		throw new SQLException("El objeto no es un car\u00e1cter");
	}

	public char getChar(int index) throws SQLException {
		return toChar(getString(index));
	}

	public char peekChar(int index) throws SQLException {
		return toChar(peekString(index));
	}

	public char getChar(String name) {
		try {
			return getChar(resultSet.findColumn(name));
		} catch(Throwable e) {
			throw rethrow(e);
		}
	}

	public char peekChar(String name) throws SQLException {
		return peekChar(resultSet.findColumn(name));
	}

	public void setFetchSize(int size) throws SQLException {
		statement.setFetchSize(size);
	}

	public void close() {
		try {
			// Guarding on statement makes a second close do nothing; clearing the fields drops the
			// cursor and the copied row.
			if (statement != null) {
				statement.close();
				statement = null;
				resultSet = null;
				metaData = null;
				row = null;
				rowState = 0;
			}
		} catch(Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Relanzar cualquier excepción (incluidas las comprobadas) sin declararla.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at call sites, so the compiler accepts the throw while
		// the erased cast lets checked exceptions pass unchanged.
		throw (T)thrown;
	}

}
