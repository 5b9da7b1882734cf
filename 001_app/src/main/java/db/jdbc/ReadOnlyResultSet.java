/*
 * Exposes a RowCursor through the JDBC ResultSet interface as a forward-only, read-only view.
 * Every value read starts at getObject, which asks the cursor for the current row's column; the
 * typed getters turn that object into the requested type with a null check and then a cast or a
 * Number conversion. The name-based getters first turn the name into an index with findColumn and
 * then call the index form. A beforeStart flag records whether next has run yet, the fetch size is
 * passed through to the statement, and close drops both references. Updates, scrolling and many
 * typed getters throw SQLException whose message ends with the name of the method that was called,
 * found by callerMethodName.
 */
package db.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Map;

public final class ReadOnlyResultSet implements ResultSet {
    /**
     * Used only to pass fetch size through and to answer isClosed; getStatement does not return
     * it. It is set to null by close, and isClosed treats that null as closed.
     */
    private Statement statement;
    /**
     * Every row value, the metadata, the column index lookup and the null flag come from this
     * object. Close sets it to null, so any method that delegates to it must be called before
     * close; afterwards the call fails with a NullPointerException rather than a SQLException.
     */
    private RowCursor cursor;
    /**
     * True from construction until the first call to next, and never set back to true. It is the
     * only position state this class keeps itself; everything else about the current row lives in
     * the cursor.
     */
    private boolean beforeStart = true;

    /**
     * Both arguments are stored as given, with no null check, so a null cursor only shows up at
     * the first next or getter call.
     */
    public ReadOnlyResultSet(Statement statement, RowCursor cursor) {
        this.statement = statement;
        this.cursor    = cursor; 
    }

    @Override
    public boolean next() {
        // Cleared before the cursor is asked, so the flag is false after the first call even when
        // the cursor has no rows or throws. For an empty result, next returns false and
        // isBeforeFirst then also returns false, and a later beforeFirst throws.
        beforeStart = false;
        return cursor.next();
    }

    @Override
    public void close() {
        statement = null;
        cursor    = null;
    }

    @Override
    public ResultSetMetaData getMetaData() {
        // Metadata comes straight from the cursor; nothing is cached here, so this cannot be
        // called after close.
        return cursor.getMetaData();
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        return cursor.getColumnValue(columnIndex);
    }

    @Override
    public Object getObject(String columnName) throws SQLException {
        // Unlike the typed name-based getters, this goes to the cursor's own name lookup instead
        // of findColumn, so the two paths agree only as far as the cursor's two lookups agree.
        return cursor.getValueByName(columnName);
    }

    @Override
    public int findColumn(String columnName) throws SQLException {
        // Every typed getter that takes a column name uses this to get the index, so its rules for
        // unknown names or repeated names apply to all of them.
        return cursor.findColumnIndex(columnName);
    }

    @Override
    public boolean wasNull() {
        return cursor.isWasNull();
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        Object o = getObject(columnIndex);
        // Any non-null value is turned into text with its own toString, so an Integer 42 gives
        // "42" and a byte array gives its identity text rather than its contents; null stays null.
        return o==null?null:o.toString();
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        Object o = getObject(columnIndex);
        // Null gives false. Any other value must already be a Boolean; an Integer 1 or the String
        // "true" fails the cast with a ClassCastException, which is not a SQLException and so
        // escapes callers that only catch SQLException.
        return o==null?false:(Boolean)o;
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        Object o = getObject(columnIndex);
        // Null gives 0; any Number is narrowed with byteValue, which keeps the low eight bits, so
        // an Integer 300 comes back as 44 (300 minus 256). A value that is not a Number fails the
        // cast.
        return o==null?0:((Number)o).byteValue();
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        Object o = getObject(columnIndex);
        // Same narrowing rule as getByte with sixteen bits: an Integer 70000 comes back as 4464
        // (70000 minus 65536). Null gives 0.
        return o==null?0:((Number)o).shortValue();
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        Object o = getObject(columnIndex);
        // Null gives 0. A Double 3.9 becomes 3 because intValue truncates toward zero, and a Long
        // above the int range keeps only its low 32 bits, so no overflow is reported.
        return o==null?0:((Number)o).intValue();
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        Object o = getObject(columnIndex);
        // Null gives 0; a Double is truncated toward zero and a BigDecimal keeps only the low 64
        // bits of its integer part.
        return o==null?0:((Number)o).longValue();
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        Object o = getObject(columnIndex);
        // Null gives 0; a Double or Long with more precision than a float holds is rounded to the
        // nearest float without any error.
        return o==null?0:((Number)o).floatValue();
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        Object o = getObject(columnIndex);
        // Null gives 0.0, the same as a stored zero, so wasNull is needed to tell them apart.
        return o==null?0:((Number)o).doubleValue();
    }

    @Override
    public String getString(String columnName) throws SQLException {
        // Each name-based typed getter resolves the index with findColumn and calls the index
        // form, so null handling, casts and narrowing are exactly the same as above.
        return getString(findColumn(columnName));
    }

    @Override
    public boolean getBoolean(String columnName) throws SQLException {
        return getBoolean(findColumn(columnName));
    }

    @Override
    public byte getByte(String columnName) throws SQLException {
        return getByte(findColumn(columnName));
    }

    @Override
    public short getShort(String columnName) throws SQLException {
        return getShort(findColumn(columnName));
    }

    @Override
    public int getInt(String columnName) throws SQLException {
        return getInt(findColumn(columnName));
    }

    @Override
    public long getLong(String columnName) throws SQLException {
        return getLong(findColumn(columnName));
    }

    @Override
    public float getFloat(String columnName) throws SQLException {
        return getFloat(findColumn(columnName));
    }

    @Override
    public double getDouble(String columnName) throws SQLException {
        return getDouble(findColumn(columnName));
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        // A plain cast with no conversion: the stored value must already be a BigDecimal, so a
        // Double or Long column fails with a ClassCastException. Null passes through as null, and
        // wasNull is not needed to detect it.
        return (BigDecimal) getObject(columnIndex);
    }

    @Override
    public BigDecimal getBigDecimal(String columnName) throws SQLException {
        return getBigDecimal(findColumn(columnName));
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        // The scale-taking form is not supported in either variant; callers must use the form
        // without scale and round the result themselves.
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        // The value is returned as the same array object the cursor gave, with no copy made here,
        // so changing it may change what later reads of the same column return.
        return (byte[]) getObject(columnIndex);
    }

    @Override
    public byte[] getBytes(String columnName) throws SQLException {
        return getBytes(findColumn(columnName));
    }

    @Override
    public java.sql.Date getDate(int columnIndex) throws SQLException {
        // The value must already be a java.sql.Date; a java.util.Date, a String or a Timestamp is
        // not converted and fails the cast. Null passes through.
        return (java.sql.Date) getObject(columnIndex);
    }

    @Override
    public java.sql.Date getDate(String columnName) throws SQLException {
        return getDate(findColumn(columnName));
    }

    @Override
    public java.sql.Time getTime(int columnIndex) throws SQLException {
        // Same rule as getDate: only a java.sql.Time is accepted, with no conversion from other
        // time types.
        return (java.sql.Time) getObject(columnIndex);
    }

    @Override
    public java.sql.Time getTime(String columnName) throws SQLException {
        return getTime(findColumn(columnName));
    }

    @Override
    public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException {
        // Timestamps are rejected in both forms, unlike Date and Time, which are cast from the
        // stored value.
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public java.sql.Timestamp getTimestamp(String columnName) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        // The ASCII and Unicode stream getters are not supported in either variant.
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public InputStream getAsciiStream(String columnName) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public InputStream getUnicodeStream(String columnName) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        // The stored value must itself be an InputStream; a byte array column is not wrapped into
        // a stream and fails the cast. Reading the stream consumes it, so a second call may get
        // the same, partly read stream.
        return (InputStream) getObject(columnIndex);
    }

    @Override
    public InputStream getBinaryStream(String columnName) throws SQLException {
        return getBinaryStream(findColumn(columnName));
    }

    @Override
    public SQLWarning getWarnings() {
        return null;
    }

    @Override
    public void clearWarnings() {}

    @Override
    public String getCursorName() throws SQLException {
        // Named cursors are not supported.
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        // Character streams are not offered in either form; callers can use getString for text
        // columns.
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public Reader getCharacterStream(String columnName) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public boolean isBeforeFirst() {
        // Reflects only whether next has been called, not whether any row exists, so it is true on
        // a new empty result and false after the first next even when that next found nothing.
        return beforeStart;
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public boolean isFirst() throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public boolean isLast() throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void beforeFirst() throws SQLException {
        // Allowed only as a no-op before the first next, which lets generic code that always
        // rewinds first work on a fresh result. Once next has run there is no way back and the
        // call throws.
        if( beforeStart ) return;
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void afterLast() throws SQLException {
        // All positioning other than next and that early beforeFirst throws, including the
        // position checks isAfterLast, isFirst and isLast, because only forward stepping through
        // the cursor is offered.
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public boolean first() throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public boolean last() throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public int getRow() throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public boolean absolute(int row) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public boolean relative(int rows) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public boolean previous() throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        // Only the forward direction is accepted, and silently; reverse or unknown directions
        // throw, which matches getFetchDirection and getType always reporting forward only.
        if( direction!=ResultSet.FETCH_FORWARD ) {
            throw new SQLException("No es posible: XResultSet."+callerMethodName());
        }
    }

    @Override
    public int getFetchDirection() {
        return ResultSet.FETCH_FORWARD;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        // Fetch size is stored on the statement, not here, so setting it through this result also
        // changes it for the statement, and both calls need the statement, so they fail after
        // close.
        statement.setFetchSize(rows);
    }

    @Override
    public int getFetchSize() throws SQLException {
        return statement.getFetchSize();
    }

    @Override
    public int getType() {
        // Always forward only, matching the rejection of absolute, relative, previous, first and
        // last.
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency() throws SQLException {
        // The concurrency mode is not reported, even though every update method below throws.
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        // The row change checks rowUpdated, rowInserted and rowDeleted all throw rather than
        // returning false.
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public boolean rowInserted() throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateNull(int columnIndex) throws SQLException {
        // Every update method, by index or by name and for every type, throws; no value can be
        // written back through this class.
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateShort(int columnIndex, short x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateInt(int columnIndex, int x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateLong(int columnIndex, long x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateString(int columnIndex, String x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateDate(int columnIndex, java.sql.Date x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateTime(int columnIndex, java.sql.Time x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateNull(String columnName) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateBoolean(String columnName, boolean x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateByte(String columnName, byte x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateShort(String columnName, short x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateInt(String columnName, int x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateLong(String columnName, long x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateFloat(String columnName, float x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateDouble(String columnName, double x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateString(String columnName, String x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateBytes(String columnName, byte[] x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateDate(String columnName, java.sql.Date x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateTime(String columnName, java.sql.Time x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateTimestamp(String columnName, java.sql.Timestamp x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateAsciiStream(String columnName, InputStream x, int length) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateBinaryStream(String columnName, InputStream x, int length) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateCharacterStream(String columnName, Reader reader, int length) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateObject(String columnName, Object x, int scaleOrLength) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateObject(String columnName, Object x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void insertRow() throws SQLException {
        // Row-level writes, refresh and insert-row moves also throw, so the cursor's rows are
        // never changed from here.
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateRow() throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void deleteRow() throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void refreshRow() throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public Statement getStatement() throws SQLException {
        // Throws even though a statement reference is held; callers cannot get back to the
        // statement through this result.
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public Object getObject(int columnIndex, Map<String,Class<?>> map) throws SQLException {
        // Custom type maps are not supported for getObject in either form.
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public Ref getRef(int columnIndex) throws SQLException {
        // Ref, Blob, Clob and Array values are not offered in either form; a binary column can
        // only be read with getBytes or getBinaryStream.
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public Blob getBlob(int columnIndex) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public Clob getClob(int columnIndex) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public Array getArray(int columnIndex) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public Object getObject(String columnName, Map<String,Class<?>> map) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public Ref getRef(String columnName) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public Blob getBlob(String columnName) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public Clob getClob(String columnName) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public Array getArray(String columnName) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public java.sql.Date getDate(int columnIndex, Calendar cal) throws SQLException {
        // The Calendar forms of getDate, getTime and getTimestamp all throw, including those for
        // Date and Time, whose plain forms work.
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public java.sql.Date getDate(String columnName, Calendar cal) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public java.sql.Time getTime(int columnIndex, Calendar cal) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public java.sql.Time getTime(String columnName, Calendar cal) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public java.sql.Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public java.sql.Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public URL getURL(int columnIndex) throws SQLException {
        // URL columns are not supported.
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public URL getURL(String columnName) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateRef(int columnIndex, Ref x) throws SQLException {
        // Updates of Ref, Array, Blob and Clob values throw like all other updates.
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateRef(String columnName, Ref x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateArray(int columnIndex, Array x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateArray(String columnName, Array x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateBlob(String columnName, Blob x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateBlob(int columnIndex, InputStream stream) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateBlob(String columnName, InputStream stream) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateClob(int columnIndex, Clob x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateClob(String columnName, Clob x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateClob(String columnName, Reader reader) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public RowId getRowId(int columnIndex) throws SQLException {
        // Row ids can be neither read nor written.
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public int getHoldability() {
        // A fixed answer that does not ask the statement or its connection.
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Only the statement decides: after close the reference is null and this returns true;
        // otherwise the statement's own closed state is returned. The cursor is not consulted.
        return statement==null || statement.isClosed();
    }

    @Override
    public void updateNString(int columnIndex, String nString) throws SQLException {
        // National character updates and NClob access throw, in both forms.
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateNString(String columnLabel, String nString) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        // SQLXML values can be neither read nor written.
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public String getNString(int columnIndex) throws SQLException {
        // The national string getters throw even though getString works for the same column.
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public String getNString(String columnLabel) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        // National character streams are not supported for reading.
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        // The remaining long-length and length-less stream and lob updates throw like all others.
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Unwrapping is not supported, and isWrapperFor always answers false, so no caller is led
        // to call it.
        throw new SQLException("No es posible: XResultSet."+callerMethodName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return false;
    }
    
    // Name of the method that called this one, used in the error messages.
    private String callerMethodName() {
        // Element 0 of the new stack trace is this method, so element 1 is the method that called
        // it; a call to getRow produces a message ending in getRow. The result depends on the JVM
        // keeping that frame in the trace.
        return new Throwable().getStackTrace()[1].getMethodName();
    }

    /**
     * The value of getObject, cast to the requested class.
     */
    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        // Class.cast performs no conversion: asking for Integer.class when the cursor holds a Long
        // throws ClassCastException, while a null value is returned as null for any requested
        // type.
        return type.cast(getObject(columnIndex));
    }

    @Override
    public <T> T getObject(String columnName, Class<T> type) throws SQLException {
        // This goes through the cursor's name lookup by way of getObject with a name, not through
        // findColumn, and then applies the same cast rules.
        return type.cast(getObject(columnName));
    }
}
