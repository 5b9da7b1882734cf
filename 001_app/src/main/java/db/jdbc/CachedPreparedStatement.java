/*
 * Adapts a cached statement to the JDBC PreparedStatement interface for a remote connection. The
 * constructor gets a CachedStatement for the SQL text through CachedStatement.obtain. Every
 * supported setter boxes its value and goes through setObject into that statement's one-based
 * parameter slots. Execution calls delegate to the statement and wrap any rows in a
 * ReadOnlyResultSet that points back here. Closing releases the statement and clears the field,
 * which is also what isClosed tests. Most other JDBC features throw SQLException, and a few
 * settings are accepted only at the value that matches what is already offered.
 */
package db.jdbc;

import app.ui.LruCache;

import java.io.InputStream;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

public final class CachedPreparedStatement implements PreparedStatement {
	/**
	 * Weak reference to the owning connection, so it does not keep the connection alive and
	 * getConnection returns null once the connection has been collected.
	 */
	private WeakReference connectionRef;
	/**
	 * The statement that does the real work; null after close, which is how isClosed reports
	 * state.
	 */
	private CachedStatement statement;
	/**
	 * Built lazily by getParameterMetaData and reused on later calls.
	 */
	private RemoteParameterMetaData parameterMeta;

	/**
	 * cacheMap and cache are passed through to CachedStatement.obtain, which may hand back a
	 * previously closed statement for the same SQL from the LRU cache instead of parsing the SQL
	 * again.
	 */
	public CachedPreparedStatement(WeakReference connectionRef, Map cacheMap, LruCache cache, String sql)
			throws SQLException {
		this.connectionRef = connectionRef;
		// The referent must still be reachable and must be a RemoteConnection, because its session
		// is what the statement talks to; a syntax error in sql surfaces here as SQLException from
		// obtain.
		this.statement = CachedStatement.obtain(((RemoteConnection) connectionRef.get()).getSession(), cacheMap, cache, sql);
	}

	public void close() {
		// The null check makes close idempotent: a second call, or finalize after an explicit
		// close, does nothing.
		if (statement != null) {
			try {
				statement.release();
			} finally {
				// Cleared in finally so the wrapper counts as closed even if release throws.
				statement = null;
			}
		}
	}

	/**
	 * Backstop for wrappers dropped without close; it goes through the same idempotent close, then
	 * the inherited finalizer.
	 */
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	// Interfaz de PreparedStatement

	public boolean execute() {
		// No throws clause is declared, but CachedStatement.execute rethrows SQLException and
		// other checked exceptions unchecked, so callers still see them; returns true when the
		// execution produced a row cursor.
		return statement.execute();
	}

	public ResultSet executeQuery() throws SQLException {
		// getRows executes the statement and throws SQLException when the SQL yields an update
		// count instead of rows.
		return new ReadOnlyResultSet(this, statement.getRows());
	}

	public int executeUpdate() {
		// For SQL that returns rows, countUpdates reads the whole cursor and returns the row
		// count, so a query yielding 3 rows returns 3; otherwise it returns the server's update
		// count.
		return statement.countUpdates();
	}

	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		// sqlType is ignored; the slot simply holds null, which is still sent as an explicit
		// value, unlike a slot that has not been set since the last execution.
		setObject(parameterIndex, (Object) null);
	}

	public void setBoolean(int parameterIndex, boolean x) {
		// Primitive setters box the value and store it as is, with no conversion to a SQL type
		// here.
		setObject(parameterIndex, Boolean.valueOf(x));
	}

	public void setByte(int parameterIndex, byte x) {
		setObject(parameterIndex, Byte.valueOf(x));
	}

	public void setShort(int parameterIndex, short x) {
		setObject(parameterIndex, Short.valueOf(x));
	}

	public void setInt(int parameterIndex, int x) {
		setObject(parameterIndex, Integer.valueOf(x));
	}

	public void setLong(int parameterIndex, long x) {
		setObject(parameterIndex, Long.valueOf(x));
	}

	public void setFloat(int parameterIndex, float x) {
		setObject(parameterIndex, Float.valueOf(x));
	}

	public void setDouble(int parameterIndex, double x) {
		setObject(parameterIndex, Double.valueOf(x));
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) {
		setObject(parameterIndex, x);
	}

	public void setString(int parameterIndex, String x) {
		setObject(parameterIndex, x);
	}

	/**
	 * The array reference itself is stored until execution, so changing its contents before
	 * executing changes what is sent.
	 */
	public void setBytes(int parameterIndex, byte x[]) {
		setObject(parameterIndex, x);
	}

	public void setDate(int parameterIndex, java.sql.Date x) {
		setObject(parameterIndex, x);
	}

	public void setTime(int parameterIndex, java.sql.Time x) {
		setObject(parameterIndex, x);
	}

	public void setTimestamp(int parameterIndex, java.sql.Timestamp x) {
		setObject(parameterIndex, x);
	}

	public void clearParameters() {
		// Sets every slot to null rather than to the unset marker, so the next execution sends all
		// parameters as explicit nulls.
		statement.clearValues();
	}

	public void setObject(int parameterIndex, Object x) {
		// parameterIndex is one-based and indexes an array sized by the number of parameter
		// markers in the SQL; an index outside 1..count throws ArrayIndexOutOfBoundsException.
		statement.setValue(parameterIndex, x);
	}

	public ResultSet getResultSet() {
		return new ReadOnlyResultSet(this, statement.getResultSet());
	}

	public int getUpdateCount() {
		return statement.getUpdateCount();
	}

	// No compatible

	public boolean execute(String sql) throws SQLException {
		// Variants that take their own SQL text are rejected, since this object is bound to the
		// SQL given at construction.
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public int executeUpdate(String sql) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	/**
	 * Stream setters with a length, and the Calendar, type-hinted and LOB setters below, are not
	 * supported; the only stream form accepted is setBinaryStream without a length.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void addBatch() throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setRef(int parameterIndex, Ref x) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setClob(int parameterIndex, Clob x) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setArray(int parameterIndex, Array x) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public ResultSetMetaData getMetaData() {
		// Reads metadata straight from the statement's current cursor, so it reflects the most
		// recent execution.
		return statement.resultSet.getMetaData();
	}

	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public int getMaxFieldSize() throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setMaxFieldSize(int max) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public int getMaxRows() throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setMaxRows(int max) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setEscapeProcessing(boolean enable) throws SQLException {
		// Disabling escape processing is accepted as a no-op; only enabling it is refused.
		if (enable) {
			throw new SQLException("No es posible: " + "XPreparedStatement.");
		}
	}

	public int getQueryTimeout() throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setQueryTimeout(int seconds) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void cancel() throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public SQLWarning getWarnings() {
		// No warnings are collected, so this is always null and clearWarnings has nothing to do.
		return null;
	}

	public void clearWarnings() {
	}

	public void setCursorName(String name) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public boolean getMoreResults() throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public boolean getMoreResults(int current) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setFetchDirection(int direction) throws SQLException {
		// Only forward fetching is accepted, matching getFetchDirection and the forward-only
		// result set type.
		if (direction != ResultSet.FETCH_FORWARD) {
			throw new SQLException("No es posible: " + "XPreparedStatement.");
		}
	}

	public int getFetchDirection() {
		return ResultSet.FETCH_FORWARD;
	}

	public void setFetchSize(int rows) throws SQLException {
		// The fetch size is sent to the server as a 16-bit value on each execution, and it is
		// reset to 0 when a cached statement is reused.
		statement.setFetchSize(rows);
	}

	public int getFetchSize() {
		return statement.getFetchSize();
	}

	public int getResultSetConcurrency() {
		return ResultSet.CONCUR_READ_ONLY;
	}

	public int getResultSetType() {
		return ResultSet.TYPE_FORWARD_ONLY;
	}

	public void addBatch(String sql) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void clearBatch() throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public int[] executeBatch() throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public Connection getConnection() {
		// Returns null once the weakly referenced connection has been collected.
		return (Connection) connectionRef.get();
	}

	public ResultSet getGeneratedKeys() throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public int executeUpdate(String sql, int columnIndexes[]) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public int executeUpdate(String sql, String columnNames[]) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public boolean execute(String sql, int columnIndexes[]) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public boolean execute(String sql, String columnNames[]) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public int getResultSetHoldability() {
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	public void setURL(int parameterIndex, URL x) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public ParameterMetaData getParameterMetaData() {
		// Built once on first request from the current statement and then reused for the wrapper's
		// lifetime.
		if (parameterMeta == null) {
			parameterMeta = new RemoteParameterMetaData(statement);
		}
		return parameterMeta;
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setNString(int parameterIndex, String value) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setBinaryStream(int parameterIndex, InputStream x) {
		// Unlike the other stream setters, this one is accepted: the stream is stored as the
		// parameter value, and at execution CachedStatement wraps it in a ChunkedStream whose
		// contents follow the parameter values when the connection is local.
		setObject(parameterIndex, x);
	}

	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public boolean isClosed() {
		// True only after close, because close is the only place the statement field is cleared.
		return statement == null;
	}

	public void setPoolable(boolean poolable) throws SQLException {
		// Only the non-poolable setting is accepted, consistent with isPoolable returning false.
		if (poolable) {
			throw new SQLException("No es posible: " + "XPreparedStatement.");
		}
	}

	public boolean isPoolable() {
		return false;
	}

	public Object unwrap(Class iface) throws SQLException {
		// Unwrapping is not offered, and isWrapperFor reports false for every interface.
		throw new SQLException("No es posible: " + "XPreparedStatement.");
	}

	public boolean isWrapperFor(Class iface) {
		return false;
	}

	public void closeOnCompletion() throws SQLException {
		// Close-on-completion is not supported in either direction.
		throw new SQLException("No es posible: XPreparedStatement.");
	}

	public boolean isCloseOnCompletion() throws SQLException {
		throw new SQLException("No es posible: XPreparedStatement.");
	}
}
