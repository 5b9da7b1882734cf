/*
 * Presents a list of rows already held in memory through the JDBC ResultSet interface, read
 * forward only. The constructor builds ColumnMetaData from the table and column names, plus a map
 * from each column name to its 1-based position. next() then steps an index through the row list
 * and makes each Object[] the current row. Each implemented typed getter reads that row through
 * getObject(int), which records nullness for wasNull(), then casts or converts the value and
 * rethrows a ClassCastException as SQLException. Positioning, updates, streams, timestamps and
 * most other operations throw SQLException unconditionally.
 */
package db.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * ResultSet de solo avance sobre filas en memoria. Solo implementa las
 * operaciones basicas de lectura; el resto lanza SQLException.
 */
public final class ArrayResultSet implements ResultSet {

    /**
     * Header description handed out by getMetaData(); its getColumnName(i) also supplies the keys
     * stored in columnIndex.
     */
    private ColumnMetaData meta;
    /**
     * Maps each column name to its 1-based position as a boxed Integer; if two columns share a
     * name, the later put overwrites the earlier, so findColumn returns the higher position.
     */
    private HashMap columnIndex = new HashMap();
    /**
     * Held by reference, not copied, so the caller's list is what next() walks; each element must
     * be an Object[] holding at least columnNames.length values, because next() casts to Object[]
     * and getters index it by column position.
     */
    private ArrayList rows; // Cada fila es un Object[] con los valores de las columnas.
    /**
     * Row that all getters read; it stays null until the first next() that returns true, so a
     * successful next() is a precondition for every value getter.
     */
    private Object[] currentRow;
    /**
     * Position of the next row to hand out, not of the current one: after the first successful
     * next() it is 1 while currentRow is rows.get(0).
     */
    private int cursor = 0;
    /**
     * Overwritten by every getObject(int) call and read by wasNull(), so wasNull() answers only
     * for the most recent column read through any getter.
     */
    private boolean lastNull = false;

    /**
     * Builds the metadata first, because the name-to-position map below is filled from
     * meta.getColumnName rather than directly from columnNames.
     */
    public ArrayResultSet(String tableName, String columnNames[], ArrayList rows) throws SQLException {

        this.meta = new ColumnMetaData(tableName, columnNames); // Nombre de cabecera.
        this.rows = rows; // Fila de arreglos.
        this.cursor = 0; // Indice de la siguiente fila a leer.

        // Runs from 1 to length because JDBC column positions are 1-based; i is autoboxed to
        // Integer, which is the type findColumn casts back from the map.
        for (int i = 1; i <= columnNames.length; i++) {
            this.columnIndex.put(
                    this.meta.getColumnName(i), i);
        }
    }

    /**
     * Moves forward only: returns false once cursor reaches rows.size(), so an empty list gives
     * false on the very first call; otherwise it takes the row at cursor and advances.
     */
    public boolean next() {

        if (this.cursor >= rows.size()) {
            return false;
        }

        // Post-increment hands out the row at the old cursor; with three rows, calls return true
        // for indexes 0, 1 and 2, and the fourth call returns false.
        currentRow = (Object[]) rows.get(cursor++);
        return true;
    }

    /**
     * Nothing is released or flagged here, so isClosed() keeps returning false and the rows stay
     * readable after this call.
     */
    public void close() {
    }

    /**
     * Returns the single ColumnMetaData instance built in the constructor, the same object on
     * every call.
     */
    public ResultSetMetaData getMetaData() {
        return this.meta;
    }

    /**
     * Central read path for all value getters: columnIndex is 1-based, so 1 reads element 0 of the
     * current row; 0 or a position past the row's length raises ArrayIndexOutOfBoundsException,
     * which the typed getters do not convert because they catch only ClassCastException.
     */
    public Object getObject(int columnIndex) {

        Object value = this.currentRow[columnIndex - 1];
        // Recorded before returning so wasNull() describes this read; primitive getters depend on
        // it, since they return 0 or false for a null cell and the caller needs wasNull() to tell
        // that apart from a stored zero.
        this.lastNull = (value == null);
        return value;
    }

    /**
     * An unknown name fails in findColumn with SQLException before the current row is touched.
     */
    public Object getObject(String columnName) throws SQLException {
        return this.getObject(this.findColumn(columnName));
    }

    /**
     * Lookup is exact and case-sensitive, since HashMap compares String keys with equals; "id"
     * does not find a column registered as "ID".
     */
    public int findColumn(String columnName) throws SQLException {

        Integer idx = (Integer) this.columnIndex.get(columnName);

        if (idx == null) {
            throw new SQLException("Columna no encontrada: " + columnName);
        }

        // Auto-unboxes the stored Integer to the int position used by the index-based getters.
        return idx;
    }

    public boolean wasNull() {
        return this.lastNull;
    }

    /**
     * Works for any stored type by calling toString(): an Integer 42 becomes "42"; a null cell
     * returns null and leaves wasNull() true.
     */
    public String getString(int columnIndex) throws SQLException {

        try {
            Object value = this.getObject(columnIndex);
            return (this.lastNull) ? null : value.toString();
        } catch (ClassCastException e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Requires a Boolean object in the cell; a null cell yields false, and any other type, such as
     * the String "true", fails the cast and is rethrown as SQLException carrying the cast message.
     */
    public boolean getBoolean(int columnIndex) throws SQLException {

        try {
            Object value = this.getObject(columnIndex);
            return (this.lastNull) ? false : ((Boolean) value).booleanValue();
        } catch (ClassCastException e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Casts to Byte exactly, unlike getLong, getFloat and getDouble, which accept any Number: a
     * stored Integer 5 makes this throw SQLException.
     */
    public byte getByte(int columnIndex) throws SQLException {

        try {
            Object value = this.getObject(columnIndex);
            return (this.lastNull) ? 0 : ((Byte) value).byteValue();
        } catch (ClassCastException e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Requires a Short object; an Integer or Byte cell fails the cast and becomes SQLException,
     * while null gives 0.
     */
    public short getShort(int columnIndex) throws SQLException {

        try {
            Object value = this.getObject(columnIndex);
            return (this.lastNull) ? 0 : ((Short) value).shortValue();
        } catch (ClassCastException e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Requires an Integer object; a Long or Short in the cell fails the cast and becomes
     * SQLException, while a null cell gives 0 with wasNull() true.
     */
    public int getInt(int columnIndex) throws SQLException {

        try {
            Object value = this.getObject(columnIndex);
            return (this.lastNull) ? 0 : ((Integer) value).intValue();
        } catch (ClassCastException e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Accepts any Number through longValue(), so an Integer 7 gives 7L and a Double 3.9 gives 3,
     * because longValue truncates toward zero; a null cell gives 0.
     */
    public long getLong(int columnIndex) throws SQLException {

        try {
            Object value = this.getObject(columnIndex);
            return (this.lastNull) ? (long) 0 : ((Number) value).longValue();
        } catch (ClassCastException e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Any Number is narrowed by floatValue(); a Long 16777217 comes back as 1.6777216E7, because a
     * float keeps only 24 bits of mantissa.
     */
    public float getFloat(int columnIndex) throws SQLException {

        try {
            Object value = this.getObject(columnIndex);
            return (this.lastNull) ? 0 : ((Number) value).floatValue();
        } catch (ClassCastException e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Any Number is widened or converted by doubleValue(); an Integer 3 returns 3.0 and a null
     * cell returns 0.
     */
    public double getDouble(int columnIndex) throws SQLException {

        try {
            Object value = this.getObject(columnIndex);
            return (this.lastNull) ? 0 : ((Number) value).doubleValue();
        } catch (ClassCastException e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Each name-based getter resolves the name once with findColumn and delegates to its index
     * form, so conversion, null and exception rules match the index form exactly.
     */
    public String getString(String columnName) throws SQLException {
        return this.getString(this.findColumn(columnName));
    }

    public boolean getBoolean(String columnName) throws SQLException {
        return this.getBoolean(this.findColumn(columnName));
    }

    public byte getByte(String columnName) throws SQLException {
        return this.getByte(this.findColumn(columnName));
    }

    public short getShort(String columnName) throws SQLException {
        return this.getShort(this.findColumn(columnName));
    }

    public int getInt(String columnName) throws SQLException {
        return this.getInt(this.findColumn(columnName));
    }

    public long getLong(String columnName) throws SQLException {
        return this.getLong(this.findColumn(columnName));
    }

    public float getFloat(String columnName) throws SQLException {
        return this.getFloat(this.findColumn(columnName));
    }

    public double getDouble(String columnName) throws SQLException {
        return this.getDouble(this.findColumn(columnName));
    }

    /**
     * Strict BigDecimal cast with no conversion from other Numbers, so a stored Double fails; a
     * null cell returns null because casting null succeeds, and wasNull() is still updated by
     * getObject.
     */
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {

        try {
            return (BigDecimal) this.getObject(columnIndex);
        } catch (ClassCastException e) {
            throw new SQLException(e.getMessage());
        }
    }

    public BigDecimal getBigDecimal(String columnName) throws SQLException {
        return this.getBigDecimal(this.findColumn(columnName));
    }

    /**
     * The scale-taking form throws whatever the cell holds; only the one-argument form reads
     * values.
     */
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    /**
     * Returns the stored array itself, not a copy, so changes the caller makes to it alter the row
     * still held in rows.
     */
    public byte[] getBytes(int columnIndex) throws SQLException {

        try {
            return (byte[]) this.getObject(columnIndex);
        } catch (ClassCastException e) {
            throw new SQLException(e.getMessage());
        }
    }

    public byte[] getBytes(String columnName) throws SQLException {
        return this.getBytes(this.findColumn(columnName));
    }

    /**
     * Requires a java.sql.Date instance; a plain java.util.Date or a Timestamp is not a
     * java.sql.Date and fails the cast, becoming SQLException.
     */
    public java.sql.Date getDate(int columnIndex) throws SQLException {

        try {
            return (java.sql.Date) this.getObject(columnIndex);
        } catch (ClassCastException e) {
            throw new SQLException(e.getMessage());
        }
    }

    public java.sql.Date getDate(String columnName) throws SQLException {
        return this.getDate(this.findColumn(columnName));
    }

    /**
     * Requires a java.sql.Time instance; a null cell passes through as null.
     */
    public Time getTime(int columnIndex) throws SQLException {

        try {
            return (Time) this.getObject(columnIndex);
        } catch (ClassCastException e) {
            throw new SQLException(e.getMessage());
        }
    }

    public Time getTime(String columnName) throws SQLException {
        return this.getTime(this.findColumn(columnName));
    }

    /**
     * Timestamps are rejected even though getDate and getTime read their types, so a Timestamp
     * stored in a row can be read only through getObject.
     */
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public Timestamp getTimestamp(String columnName) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    /**
     * Stream accessors throw for every encoding; cell values are available only as whole objects.
     */
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public InputStream getAsciiStream(String columnName) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public InputStream getUnicodeStream(String columnName) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public InputStream getBinaryStream(String columnName) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    /**
     * No warnings are ever recorded, so this always returns null and clearWarnings has nothing to
     * clear.
     */
    public SQLWarning getWarnings() {
        return null;
    }

    public void clearWarnings() {
    }

    /**
     * In-memory rows have no named cursor, so this throws.
     */
    public String getCursorName() throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    public Reader getCharacterStream(String columnName) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    /**
     * None of the position queries or moves are supported; next() is the only way through the
     * rows, and the current row number is not exposed.
     */
    public boolean isBeforeFirst() throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public boolean isAfterLast() throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public boolean isFirst() throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public boolean isLast() throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void beforeFirst() throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void afterLast() throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public boolean first() throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public boolean last() throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public int getRow() throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public boolean absolute(int row) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public boolean relative(int rows) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public boolean previous() throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    /**
     * Accepts only FETCH_FORWARD, which needs no action since it is already the fixed direction;
     * any other hint throws.
     */
    public void setFetchDirection(int direction) throws SQLException {
        if (direction != ResultSet.FETCH_FORWARD) {
            throw new SQLException("No es posible: LResultSet.");
        }
    }

    public int getFetchDirection() {
        return ResultSet.FETCH_FORWARD;
    }

    /**
     * The requested size is ignored because all rows are already in memory; getFetchSize reports 1
     * whatever was set.
     */
    public void setFetchSize(int rows) {
    }

    public int getFetchSize() {
        return 1;
    }

    /**
     * Constant, matching next() being the only method that moves the cursor.
     */
    public int getType() {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    /**
     * Concurrency is not reported, although every update method below throws.
     */
    public int getConcurrency() throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    /**
     * Change detection has nothing to report without updates, so these three throw.
     */
    public boolean rowUpdated() throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public boolean rowInserted() throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public boolean rowDeleted() throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    /**
     * Every index-based update throws; cell values can change only through the caller's own
     * reference to the row arrays.
     */
    public void updateNull(int columnIndex) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateByte(int columnIndex, byte x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateShort(int columnIndex, short x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateInt(int columnIndex, int x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateLong(int columnIndex, long x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateFloat(int columnIndex, float x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateDouble(int columnIndex, double x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateString(int columnIndex, String x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateDate(int columnIndex, java.sql.Date x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateTime(int columnIndex, Time x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateObject(int columnIndex, Object x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    /**
     * Label-based updates throw without resolving the label first, so an unknown label gets the
     * generic message rather than the column-not-found one from findColumn.
     */
    public void updateNull(String columnLabel) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateByte(String columnLabel, byte x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateShort(String columnLabel, short x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateInt(String columnLabel, int x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateLong(String columnLabel, long x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateFloat(String columnLabel, float x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateDouble(String columnLabel, double x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateString(String columnLabel, String x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateDate(String columnLabel, java.sql.Date x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateTime(String columnLabel, Time x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateObject(String columnLabel, Object x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    /**
     * Insert-row, refresh and row-level update operations are unsupported, for the same reason as
     * the per-column updates.
     */
    public void insertRow() throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateRow() throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void deleteRow() throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void refreshRow() throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void cancelRowUpdates() throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void moveToInsertRow() throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void moveToCurrentRow() throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    /**
     * No Statement is associated with these rows, so this throws instead of returning one.
     */
    public Statement getStatement() throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    /**
     * Type-map variants throw; the plain getObject returns cell values without any SQL type
     * mapping.
     */
    public Object getObject(int columnIndex, Map map) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public Ref getRef(int columnIndex) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    /**
     * Blob, Clob, Ref and Array accessors throw; binary cells stored as byte[] are read with
     * getBytes.
     */
    public Blob getBlob(int columnIndex) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public Clob getClob(int columnIndex) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public Array getArray(int columnIndex) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public Object getObject(String columnLabel, Map map) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public Ref getRef(String columnLabel) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public Blob getBlob(String columnLabel) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public Clob getClob(String columnLabel) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public Array getArray(String columnLabel) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    /**
     * Calendar-aware date and time reads throw; only the plain getDate and getTime return values,
     * and they apply no time zone adjustment.
     */
    public java.sql.Date getDate(int columnIndex, Calendar cal) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public java.sql.Date getDate(String columnLabel, Calendar cal) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    /**
     * URL reads throw; a URL object stored in a row is reachable only through getObject.
     */
    public URL getURL(int columnIndex) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public URL getURL(String columnLabel) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    /**
     * Ref, Array, Blob and Clob updates all throw like the other updates.
     */
    public void updateRef(int columnIndex, Ref x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateRef(String columnLabel, Ref x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateArray(int columnIndex, Array x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateArray(String columnLabel, Array x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateClob(int columnIndex, Clob x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateClob(String columnLabel, Clob x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateClob(String columnLabel, Reader reader) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    /**
     * List entries carry no row identifiers, so both getRowId forms and both updateRowId forms
     * throw.
     */
    public RowId getRowId(int columnIndex) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    public RowId getRowId(String columnLabel) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    /**
     * A constant; nothing in this class ties the rows to a transaction.
     */
    public int getHoldability() {
        return HOLD_CURSORS_OVER_COMMIT;
    }

    /**
     * Always false, because close() changes no state.
     */
    public boolean isClosed() {
        return false;
    }

    /**
     * National-character and NClob updates throw like all other updates.
     */
    public void updateNString(int columnIndex, String nString) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    public void updateNString(String columnLabel, String nString) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    /**
     * NClob and SQLXML reads throw for both index and label.
     */
    public NClob getNClob(int columnIndex) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public NClob getNClob(String columnLabel) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    public void updateSQLXML(String columnLabel, SQLXML xmlObject)
            throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    /**
     * getNString throws even though getString reads any cell, so callers wanting national strings
     * must use getString.
     */
    public String getNString(int columnIndex) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public String getNString(String columnLabel) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    /**
     * Character streams are unavailable in both national and plain form.
     */
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    /**
     * The long-length and length-less stream, Blob, Clob and NClob updates that follow all throw;
     * none of them touch the rows.
     */
    public void updateNCharacterStream(int columnIndex, Reader x, long length)
            throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    public void updateNCharacterStream(String columnLabel, Reader reader,
            long length) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length)
            throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length)
            throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    public void updateCharacterStream(int columnIndex, Reader x, long length)
            throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    public void updateAsciiStream(String columnLabel, InputStream x, long length)
            throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    public void updateBinaryStream(String columnLabel, InputStream x,
            long length) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    public void updateCharacterStream(String columnLabel, Reader reader,
            long length) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    public void updateBlob(int columnIndex, InputStream inputStream, long length)
            throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    public void updateBlob(String columnLabel, InputStream inputStream,
            long length) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    public void updateClob(int columnIndex, Reader reader, long length)
            throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    public void updateClob(String columnLabel, Reader reader, long length)
            throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    public void updateNClob(int columnIndex, Reader reader, long length)
            throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    public void updateNClob(String columnLabel, Reader reader, long length)
            throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    public void updateNCharacterStream(int columnIndex, Reader x)
            throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    public void updateNCharacterStream(String columnLabel, Reader reader)
            throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    public void updateAsciiStream(int columnIndex, InputStream x)
            throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    public void updateBinaryStream(int columnIndex, InputStream x)
            throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    public void updateCharacterStream(int columnIndex, Reader x)
            throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    public void updateAsciiStream(String columnLabel, InputStream x)
            throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    public void updateBinaryStream(String columnLabel, InputStream x)
            throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    public void updateCharacterStream(String columnLabel, Reader reader)
            throws SQLException {
        throw new SQLException("No es posible: LResultSet.");

    }

    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public void updateNClob(String columnLabel, Reader reader)
            throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    /**
     * Unwrapping is unsupported, and isWrapperFor answers false for every interface, so a caller
     * that checks first never reaches unwrap.
     */
    public Object unwrap(Class iface) throws SQLException {
        throw new SQLException("No es posible: LResultSet.");
    }

    public boolean isWrapperFor(Class iface) {
        return false;
    }

    /**
     * The value of getObject, cast to the requested class.
     */
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        // Class.cast passes null through unchanged and throws ClassCastException, not
        // SQLException, on a mismatch; asking for Integer.class on a stored Long fails that way.
        return type.cast(getObject(columnIndex));
    }

    /**
     * Resolves the label through getObject(String) and findColumn, so an unknown label throws
     * SQLException before the cast is attempted.
     */
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        return type.cast(getObject(columnLabel));
    }
}
