/*
 * Applies an INSERT, UPDATE or DELETE to one database table, and optionally to a tree of child
 * tables, checking a parent row first; it then offers at most one result row through next(). run
 * reads the action and either a value map or one array per table. The array path configures this
 * instance and each child, fills the rows, then dispatches the action. Update and delete first
 * re-read the stored rows to detect changes made by others, and insert and update cascade down to
 * the children. Each table holds a new-values row and a previous-values row over a column layout
 * built from the caller's column list plus the catalog. SQL is assembled from validated names, and
 * prepared statements are cached until the configuration changes.
 */
package lib.sql.call;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

import lib.util.XArray;
import lib.util.XMap;

/**
 * Instances are reused across runs: configuration, prepared statements and child processors
 * persist, while rows, result and the result flag are reset by every configure call.
 */
public class FRM_TABLE extends SQLResultSetProcedure {
    /**
     * Each statement is prepared lazily from the current configuration. configure discards them
     * through closeChecked whenever the table, columns, key, autoIncrement or order columns
     * differ.
     */
    private PreparedStatement columnsStatement;
    private PreparedStatement parentStatement;
    private PreparedStatement insertStatement;
    private PreparedStatement selectStatement;
    private PreparedStatement updateStatement;
    private PreparedStatement deleteStatement;

    /**
     * Helper procedures are created on first use with init(this) and closed in close().
     */
    private GET_COLAUTO autoIdQuery;
    private LINE_INSERT lineInsert;
    private LINE_UPDATE lineUpdate;
    private LINE_DELETE lineDelete;

    private String table;
    private String key;
    /**
     * Comma-separated columns whose values arrive positionally in the row arrays; they occupy
     * positions 1..fieldCount of columnType in this order.
     */
    private String columns;
    /**
     * Index specifications from getIndexes; each adds an INDEX clause to the insert, and the text
     * after its last comma becomes a result column.
     */
    private String[] indexes;
    private String orderColumns;
    /**
     * Key columns split from key; every WHERE clause uses all of them in this order, and the last
     * one receives generated or helper-assigned values.
     */
    private String[] keys;
    /**
     * Order columns; in an update only the last one may change, and the others must equal the
     * previous row.
     */
    private String[] orderKeys;
    /**
     * Every column not in orderKeys, in column order, passed to the line helpers as the non-order
     * values.
     */
    private String[] dataColumns;
    private String parentTable;
    private String parentKey;
    private String parentColumns;
    private String[] parentKeys;
    /**
     * Count of caller-listed columns; only these are checked for concurrent changes, and the rest
     * are simply refreshed from the database.
     */
    private int fieldCount;
    private boolean autoIncrement;
    /**
     * When true, a concurrent change to any listed column fails the update or delete even if this
     * caller left that column unchanged.
     */
    private boolean forceCheck;

    /**
     * Scratch buffers shared by every SQL builder and helper call; each user clears them before
     * filling them.
     */
    private StringBuilder sql = new StringBuilder();
    private XArray params = new XArray();
    private XArray lineParams = new XArray();
    /**
     * Set when the result is published; next() hands the result out once and then clears this
     * flag.
     */
    private boolean hasResult;
    /**
     * Only the last step of close() sets this, which lets closeChecked tell whether the full close
     * ran.
     */
    private boolean closed;

    private SQLRowType columnType;
    private SQLRowType resultType;
    private SQLRowType parentType;
    /**
     * row holds the new values and rowAnt the values the caller last saw, or the stored ones after
     * a refresh. loadColumns recreates both whenever the column layout is rebuilt.
     */
    private SQLRow row;
    private SQLRow rowAnt;
    private SQLRow parentRow;
    /**
     * Returned row holding the key, order and index columns plus FRM_CAMBIOS_AJENOS, laid out by
     * buildResultType.
     */
    private SQLRow result;
    /**
     * Child processors are kept by position and reused across runs so their prepared statements
     * survive. childrenByTable maps the children used in the current run by table name and is
     * emptied after each run.
     */
    private ArrayList children;
    private LinkedHashMap childrenByTable;
    /**
     * Any non-null value makes hasChanges report a change, so an update runs even when no column
     * differs.
     */
    private Object additionalParameter;

    @Override
    public void run(final XArray param) throws SQLException {
        try {
            final Iterator it = param.iterator();
            // Element 0 is the action. Element 1 picks the path: an XMap for a single table
            // configured by a subclass, otherwise this table's array followed by one array per
            // child table.
            final String action = (String)it.next();
            final Object o = it.next();
            if (o instanceof XMap) {
                this.runWithMap(action, (XMap)o, it);
            }
            else {
                this.runWithArrays(action, (XArray)o, it);
            }
        }
        finally {
            // Children stay in the list for reuse, but the name map must start empty. Otherwise
            // the next runChildren would find the table already mapped and throw AssertionError.
            if (this.childrenByTable != null) {
                this.childrenByTable.clear();
            }
        }
    }

    private void runWithMap(final String action, final XMap parameters, final Iterator it) throws SQLException {
        assert !it.hasNext();
        // The no-argument configure throws UnsupportedOperationException in this class, so the map
        // path works only in a subclass that overrides it to call one of the configure overloads.
        this.configure();
        if ("INSERT".equals(action)) {
            // The map's values are applied onto the row that configure has just reset to defaults.
            this.getRow().set(parameters);
            this.insert();
            this.publishRow();
        }
        else if ("UPDATE".equals(action)) {
            // The map supplies at least the key values. The stored row read with them becomes the
            // previous row, and the map is laid over a copy of it to form the new row, so columns
            // absent from the map keep their stored values.
            final SQLRow rowAnt = this.getRowAnt();
            rowAnt.set(parameters);
            final ResultSet selectRow = this.selectByKey(rowAnt);
            selectRow.next();
            rowAnt.set(selectRow);
            final SQLRow row = this.getRow();
            row.set(selectRow);
            row.set(parameters);
            this.update();
            this.publishRow();
        }
        else {
            if (!"DELETE".equals(action)) {
                throw new AssertionError();
            }
            final SQLRow rowAnt2 = this.getRowAnt();
            rowAnt2.set(parameters);
            // The stored row is read only when the map has fewer values than the table has
            // columns. For example, a key-only map for a five-column table triggers the read, so
            // the delete sees full previous values.
            if (parameters.size() < rowAnt2.getType().getColumnCount()) {
                final ResultSet selectRow2 = this.selectByKey(rowAnt2);
                selectRow2.next();
                rowAnt2.set(selectRow2);
            }
            // Unlike the array path, finishDelete is not called here, so no result row is
            // published.
            this.delete();
        }
    }

    private void runWithArrays(final String action, final XArray parameters, final Iterator it) throws SQLException {
        // This table is configured and filled first, then each child, and only then does dispatch
        // write anything. So every table in the tree is loaded and parent-checked before the first
        // statement runs.
        this.runWithArray(action, parameters);
        if (it.hasNext()) {
            this.runChildren(action, it);
        }
        this.dispatch(action);
    }

    private void runChildren(final String action, final Iterator it) throws SQLException {
        if (this.children == null) {
            this.children = new ArrayList();
            this.childrenByTable = new LinkedHashMap();
        }
        FRM_TABLE frm_TABLE;
        int n;
        // Children are matched to the remaining arrays by position. For example, a run with three
        // child arrays after one with two reuses the first two instances and creates a third.
        for (n = 0; it.hasNext(); ++n) {
            if (n < this.children.size()) {
                frm_TABLE = (FRM_TABLE)this.children.get(n);
            }
            else {
                assert n == this.children.size();
                (frm_TABLE = new FRM_TABLE()).init(this);
                this.children.add(frm_TABLE);
            }
            frm_TABLE.runWithArray(action, (XArray)it.next());
            // Two children for the same table in one run are rejected, since lookups by table name
            // and the cascades depend on the map.
            if (this.childrenByTable.put(frm_TABLE.getTable(), frm_TABLE) != null) {
                throw new AssertionError();
            }
        }
        assert n == this.childrenByTable.size();
    }

    private void runWithArray(final String action, final XArray params) throws SQLException {
        // Fixed layout: table, columns, key, autoIncrement, order columns, new values, previous
        // values, forceCheck, then an optional additional parameter and an optional parent group.
        final Iterator iterator = params.iterator();
        final String s = (String)iterator.next();
        final String s2 = (String)iterator.next();
        final String s3 = (String)iterator.next();
        final boolean booleanValue = (boolean)iterator.next();
        final String s4 = (String)iterator.next();
        final XArray xArray = (XArray)iterator.next();
        final XArray xArray2 = (XArray)iterator.next();
        this.forceCheck = (boolean)iterator.next();
        // The additional-parameter slot must be present, possibly null, whenever a parent group
        // follows. With 13 elements, index 8 is the additional parameter and indexes 9 to 12 form
        // the parent group.
        this.additionalParameter = (iterator.hasNext() ? iterator.next() : null);
        String s5 = null;
        String s6 = null;
        String s7 = null;
        XArray xArray3 = null;
        if (iterator.hasNext()) {
            // parent table, parent columns, parent key, parent values
            s5 = (String)iterator.next();
            s7 = (String)iterator.next();
            s6 = (String)iterator.next();
            xArray3 = (XArray)iterator.next();
            assert !iterator.hasNext();
        }
        // configure resets both rows and nulls the result, so the parent check and the row filling
        // must come after it.
        this.configure(s, s2, s3, booleanValue, s4);
        this.setParentTable(s5, s6, s7);
        // Also sets FRM_CAMBIOS_AJENOS in the freshly nulled result when the caller's copy of the
        // parent differs from the stored one.
        this.checkParent(xArray3);
        // A null array leaves the row at its defaults; the assertions below state which arrays
        // each action expects.
        this.fillRow(this.row, xArray);
        this.fillRow(this.rowAnt, xArray2);
        if (action.equals("INSERT")) {
            assert xArray != null && xArray2 == null;
        }
        else if (action.equals("UPDATE")) {
            assert xArray != null && xArray2 != null;
        }
        else {
            if (!action.equals("DELETE")) {
                throw new AssertionError();
            }
            assert xArray == null && xArray2 != null;
        }
    }

    private void dispatch(final String s) throws SQLException {
        // Insert and update cascade into children from inside insert() and update(); delete acts
        // on this table only.
        if (s.equals("INSERT")) {
            this.insert();
            this.publishRow();
        }
        else if (s.equals("UPDATE")) {
            // Conflict checks and refreshes for the whole tree run before the change test, because
            // a refresh can copy stored values into row and rowAnt.
            this.refreshPrevious();
            // When neither this table, its children nor the additional parameter changed, nothing
            // is written and no result is published, so next() returns null.
            if (this.hasChanges()) {
                this.update();
                this.publishRow();
            }
        }
        else {
            assert s.equals("DELETE");
            // The previous row is re-read and checked first, so the delete uses stored key values
            // and fails if another user changed a column.
            this.refreshPrevious();
            this.delete();
            this.finishDelete();
        }
    }

    private boolean hasChanges() {
        // A non-null additional parameter counts as a change by itself; otherwise the two rows are
        // compared, and then each child is asked recursively.
        if (this.additionalParameter != null || !this.row.equals((Object)this.rowAnt)) {
            return true;
        }
        if (this.childrenByTable != null) {
            for (final FRM_TABLE frm_TABLE : (Collection<FRM_TABLE>)this.childrenByTable.values()) {
                if (frm_TABLE.hasChanges()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void configure() throws SQLException {
        throw new UnsupportedOperationException();
    }

    /**
     * Parameters are table, columns, key, autoIncrement and order columns. The names are validated
     * first because they are concatenated into SQL text.
     */
    public final void configure(final String s, final String s2, final String s3, final boolean b, final String s4) throws SQLException {
        this.hasResult = false;
        validateNames(s, s2, s3, s4);
        // Any difference from the cached configuration closes all statements and children, then
        // rebuilds the column layout, the order split and the result type. An identical call keeps
        // everything prepared.
        if (!equals(s, this.table) || !equals(s2, this.columns) || !equals(s3, this.key) || b != this.autoIncrement || !equals(s4, this.orderColumns)) {
            this.closeChecked();
            this.table = s;
            this.columns = s2;
            this.key = s3;
            this.keys = getCommaSeparatedWords(s3);
            this.autoIncrement = b;
            // Order matters: indexes and column types must exist before setOrder and initResult
            // read them.
            this.indexes = this.getIndexes();
            this.loadColumns();
            this.setOrder(s4);
            this.initResult();
        }
        // Reset on every call, whether or not the configuration changed, so no values carry over
        // from the previous run.
        this.row.setDefaults();
        this.rowAnt.setDefaults();
        this.result.setNulls();
    }

    /**
     * Table, key and order columns with no listed columns, so fieldCount is 0 and every column
     * comes from the catalog.
     */
    public final void configure(final String s, final String s2, final String s3) throws SQLException {
        this.configure(s, null, s2, false, s3);
    }

    public final void configure(final String s, final String s2, final boolean b) throws SQLException {
        this.configure(s, null, s2, b, null);
    }

    public final void configure(final String s, final String s2) throws SQLException {
        this.configure(s, s2, false);
    }

    /**
     * Hook for subclasses; null means no INDEX clauses and no extra result columns.
     */
    protected String[] getIndexes() {
        return null;
    }

    /**
     * Left untouched when all three names are unchanged, so the prepared parent statement is kept;
     * close() clears parentTable, so after it the statement is prepared again. Every parent key
     * must also appear in the parent columns, because its value is read from parentRow.
     */
    private void setParentTable(final String parentTable, final String parentKey, final String parentColumns) throws SQLException {
        if (equals(parentTable, this.parentTable) && equals(parentKey, this.parentKey) && equals(parentColumns, this.parentColumns)) {
            return;
        }
        validateNames(parentTable, parentKey, parentColumns);
        close(this.parentStatement);
        this.parentTable = parentTable;
        this.parentKey = parentKey;
        this.parentColumns = parentColumns;
        // A null parent table turns the parent check off for this run.
        if (parentTable == null) {
            this.parentKeys = null;
            this.parentType = null;
            this.parentRow = null;
            this.parentStatement = null;
            return;
        }
        // For example, parent columns "A,B,C" with key "A,B" on table P give "SELECT EXCLUSIVE
        // A,B,C FROM P WHERE A=? AND B=?".
        this.parentKeys = getCommaSeparatedWords(parentKey);
        this.parentType = new SQLRowType();
        final String[] commaSeparatedWords = getCommaSeparatedWords(parentColumns);
        for (int i = 0; i < commaSeparatedWords.length; ++i) {
            this.parentType.add(commaSeparatedWords[i]);
        }
        this.parentRow = new SQLRow(this.parentType);
        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT EXCLUSIVE " + this.parentColumns);
        sb.append(" FROM " + this.parentTable);
        sb.append(" WHERE " + this.parentKeys[0] + "=?");
        for (int j = 1; j < this.parentKeys.length; ++j) {
            sb.append(" AND " + this.parentKeys[j] + "=?");
        }
        this.parentStatement = this.prepareStatement(sb.toString());
    }

    private void checkParent(final XArray array) throws SQLException {
        if (this.parentTable == null) {
            return;
        }
        final int columnCount = this.parentType.getColumnCount();
        // The caller's parent values must match parentColumns in count and order; the key values
        // for the query are then taken from parentRow by name.
        assert array.size() == columnCount;
        for (int i = 0; i < columnCount; ++i) {
            this.parentRow.set(i + 1, array.get(i));
        }
        for (int j = 0; j < this.parentKeys.length; ++j) {
            this.parentStatement.setObject(j + 1, this.parentRow.get(this.parentKeys[j]));
        }
        final ResultSet executeQuery = this.parentStatement.executeQuery();
        // A missing parent row aborts the whole run before anything is written.
        if (!executeQuery.next()) {
            throw new SQLException("No se ha encontrado la fila padre.");
        }
        // flag whether the parent row was changed by someone else
        this.result.set("FRM_CAMBIOS_AJENOS", false);
        // Stored and caller parent values are compared position by position; a difference only
        // sets the flag and never fails.
        for (int k = 0; k < columnCount; ++k) {
            if (!equals(executeQuery.getObject(k + 1), array.get(k))) {
                this.result.set("FRM_CAMBIOS_AJENOS", true);
                break;
            }
        }
    }

    private void loadColumns() throws SQLException {
        this.fieldCount = 0;
        this.columnType = new SQLRowType();
        // Caller-listed columns are added first, untyped, so they keep positions 1..fieldCount in
        // the given order. For example, columns "B,A" on a table with A,B,C give the layout B,A,C
        // with fieldCount 2.
        if (this.columns != null) {
            final StringTokenizer stringTokenizer = new StringTokenizer(this.columns, ",");
            while (stringTokenizer.hasMoreTokens()) {
                this.columnType.add(stringTokenizer.nextToken().trim());
            }
            this.fieldCount = this.columnType.getColumnCount();
        }
        // Prepared once and kept for later configurations; only the table-name parameter changes
        // between executions.
        if (this.columnsStatement == null) {
            (this.columnsStatement = this.prepareStatement("SELECT NAME,COLTYPE,DEFVALUE FROM SYS.COLUMNS ORDER BY CREATOR,TBNAME,COLSEQ INDEX CREATOR='DBA',TBNAME=?")).setFetchSize(1000);
        }
        this.columnsStatement.setObject(1, this.table);
        final ResultSet executeQuery = this.columnsStatement.executeQuery();
        while (executeQuery.next()) {
            final String string = executeQuery.getString(1);
            final int int1 = executeQuery.getInt(2);
            final Object value = SQLRowType.valueOf(int1, executeQuery.getString(3));
            // Listed columns only receive their type code and default; other catalog columns are
            // appended after them in catalog order.
            if (this.columnType.contains(string)) {
                this.columnType.setType(string, int1, value);
            }
            else {
                this.columnType.add(string, int1, value);
            }
        }
        // New row objects are needed because the column layout may have changed.
        this.row = new SQLRow(this.columnType);
        this.rowAnt = new SQLRow(this.columnType);
    }

    private void setOrder(final String orderColumns) {
        this.orderColumns = orderColumns;
        if (orderColumns == null) {
            this.dataColumns = null;
            this.orderKeys = null;
            return;
        }
        // For example, columns A,B,C,D with order "A,C" give orderKeys [A,C] and dataColumns
        // [B,D]. The size arithmetic requires each order key to be a distinct column of the table.
        final int n = this.columnType.getColumnCount();
        this.orderKeys = getCommaSeparatedWords(this.orderColumns);
        final HashSet<String> hashSet = new HashSet<>();
        hashSet.addAll(Arrays.asList(this.orderKeys));
        this.dataColumns = new String[n - this.orderKeys.length];
        int index;
        int n2 = index = 0;
        while (++n2 <= n) {
            final String name = this.columnType.getName(n2);
            if (!hashSet.contains(name)) {
                this.dataColumns[index++] = name;
            }
        }
        assert index == this.dataColumns.length;
    }

    private void initResult() {
        this.resultType = new SQLRowType();
        this.buildResultType(this.resultType);
        this.result = this.newReturnRow(this.resultType);
    }

    protected void buildResultType(final SQLRowType sqlRowType) {
        for (final String s : this.keys) {
            sqlRowType.add(s, this.columnType.getType(s));
        }
        if (this.orderColumns != null) {
            for (final String s2 : this.orderKeys) {
                if (!sqlRowType.contains(s2)) {
                    sqlRowType.add(s2, this.columnType.getType(s2));
                }
            }
        }
        if (this.indexes != null) {
            for (final String s3 : this.indexes) {
                validateNames(new String[] { s3 });
                // 44 is the character ',', so the text after the last comma is used. With no
                // comma, lastIndexOf gives -1 and the whole spec is kept: "EMP,NUM" adds NUM, and
                // "CODE" adds CODE.
                final String substring = s3.substring(1 + s3.lastIndexOf(44));
                if (!sqlRowType.contains(substring)) {
                    sqlRowType.add(substring, this.columnType.getType(substring));
                }
            }
        }
        // Added for every table; checkParent and checkConflicts set it.
        sqlRowType.add("FRM_CAMBIOS_AJENOS", Types.BIT);
    }

    private ResultSet selectByKey(final SQLRow sqlRow) throws SQLException {
        if (this.selectStatement == null) {
            this.sql.setLength(0);
            // Columns are selected in layout order, so result position i matches row position i in
            // select and checkConflicts.
            this.sql.append("SELECT EXCLUSIVE " + this.columnType.getName(1));
            for (int i = 2; i <= this.columnType.getColumnCount(); ++i) {
                this.sql.append("," + this.columnType.getName(i));
            }
            this.sql.append(" FROM " + this.table);
            this.sql.append(" WHERE " + this.keys[0] + "=?");
            for (int j = 1; j < this.keys.length; ++j) {
                this.sql.append(" AND " + this.keys[j] + "=?");
            }
            (this.selectStatement = this.prepareStatement(this.sql.toString())).setFetchSize(1);
        }
        int n = 1;
        // Key values come from the given row: rowAnt for the update and delete paths, and row for
        // exists, select and the read-back after insert.
        for (final String s : this.keys) {
            this.selectStatement.setObject(n++, sqlRow.get(s));
        }
        return this.selectStatement.executeQuery();
    }

    private void fillRow(final SQLRow sqlRow, final XArray array) {
        sqlRow.setDefaults();
        if (array != null) {
            // Arrays must hold exactly fieldCount values in the order of the columns list, so with
            // no columns listed only empty arrays pass.
            assert this.fieldCount == array.size();
            for (int i = 0; i < this.fieldCount; ++i) {
                sqlRow.set(i + 1, array.get(i));
            }
        }
    }

    /**
     * Key values are set into row in key order; on success the stored row is copied into rowAnt,
     * while row keeps its other values.
     */
    public boolean exists(final Object... array) throws SQLException {
        assert this.keys.length == array.length;
        for (int i = 0; i < array.length; ++i) {
            this.row.set(this.keys[i], array[i]);
        }
        return this.exists();
    }

    public boolean exists() throws SQLException {
        final ResultSet selectByKey = this.selectByKey(this.row);
        if (selectByKey.next()) {
            this.rowAnt.set(selectByKey);
            return true;
        }
        return false;
    }

    public void select(final Object... array) throws SQLException {
        assert this.keys.length == array.length;
        for (int i = 0; i < array.length; ++i) {
            this.row.set(this.keys[i], array[i]);
        }
        this.select();
    }

    /**
     * Loads the stored row into both row and rowAnt, so a later hasChanges sees only the caller's
     * own edits.
     */
    public void select() throws SQLException {
        final ResultSet selectByKey = this.selectByKey(this.row);
        if (!selectByKey.next()) {
            throw new SQLException("No se ha encontrado la fila.");
        }
        for (int i = 1; i <= this.columnType.getColumnCount(); ++i) {
            final Object object = selectByKey.getObject(i);
            this.row.set(i, object);
            this.rowAnt.set(i, object);
        }
    }

    public void setIfNull(final String s, final Object o) {
        if (this.row.isNull(s)) {
            this.row.set(s, o);
        }
    }

    public void insert() throws SQLException {
        // Runs before this table's insert, so child keys are compared with the parent's values as
        // they were before any generated key is assigned.
        this.checkChildKeys();
        if (this.orderColumns == null) {
            this.insertRow();
        }
        else {
            this.insertLine();
        }
        // The row is read back only when index specs exist beyond the key alone. For example,
        // indexes ["NUM"] with key "NUM" skip the read, while ["NUM","REF"] perform it.
        if (this.indexes != null && this.indexes.length > 0 && (this.indexes.length > 1 || !this.key.equals(this.indexes[0]))) {
            final ResultSet selectByKey = this.selectByKey(this.row);
            selectByKey.next();
            this.row.set(selectByKey);
        }
        // After an insert both rows agree, so a later update through this instance starts from the
        // values written.
        this.rowAnt.set(this.row);
        if (this.childrenByTable != null) {
            for (final FRM_TABLE frm_TABLE : (Collection<FRM_TABLE>)this.childrenByTable.values()) {
                // Each child's last key takes this table's last key value, which autoIncrement or
                // the line helper may have just assigned. The child then inserts its own children
                // the same way.
                frm_TABLE.row.set(frm_TABLE.keys[frm_TABLE.keys.length - 1], this.row.get(this.keys[this.keys.length - 1]));
                frm_TABLE.insert();
            }
        }
    }

    private void checkChildKeys() {
        if (this.childrenByTable != null) {
            for (final FRM_TABLE frm_TABLE : (Collection<FRM_TABLE>)this.childrenByTable.values()) {
                // A child's keys must match the trailing keys of the parent. For example, parent
                // keys [EMP, SER, NUM] and child keys [SER, NUM] give an offset of 1, comparing
                // SER with SER and NUM with NUM.
                final int n = this.keys.length - frm_TABLE.keys.length;
                assert n >= 0;
                for (int i = 0; i < frm_TABLE.keys.length; ++i) {
                    assert equals(frm_TABLE.row.get(frm_TABLE.keys[i]), this.row.get(this.keys[i + n]));
                }
            }
        }
    }

    private void insertRow() throws SQLException {
        final int columnCount = this.columnType.getColumnCount();
        if (this.insertStatement == null) {
            this.sql.setLength(0);
            this.sql.append("INSERT INTO " + this.table + "(");
            this.sql.append(this.columnType.getName(1));
            for (int i = 2; i <= columnCount; ++i) {
                this.sql.append("," + this.columnType.getName(i));
            }
            this.sql.append(") VALUES (?");
            for (int j = 2; j <= columnCount; ++j) {
                this.sql.append(",?");
            }
            this.sql.append(")");
            if (this.autoIncrement) {
                // With autoIncrement the key gets its INDEX clause first and is skipped in the
                // loop below, so it is not listed twice.
                this.sql.append(" INDEX (" + this.key + ")");
            }
            if (this.indexes != null) {
                for (final String s : this.indexes) {
                    if (!this.autoIncrement || !this.key.equals(s)) {
                        this.sql.append(" INDEX (" + s + ")");
                    }
                }
            }
            this.insertStatement = this.prepareStatement(this.sql.toString());
        }
        for (int k = 1; k <= columnCount; ++k) {
            this.insertStatement.setObject(k, this.row.get(k));
        }
        final int executeUpdate = this.insertStatement.executeUpdate();
        if (this.autoIncrement) {
            // With autoIncrement, the int returned by executeUpdate is stored in the last key
            // column, and this value is then passed on to the children.
            this.row.set(this.keys[this.keys.length - 1], executeUpdate);
        }
    }

    private void insertLine() throws SQLException {
        if (this.lineInsert == null) {
            (this.lineInsert = new LINE_INSERT()).init(this);
        }
        this.params.clear();
        final String[] orderKeys = this.orderKeys;
        int length;
        int i = 0;
        for (length = orderKeys.length; i < length; ++i) {
            // Parameters are all order-column values followed by the data-column values, matching
            // the name arrays passed to the helper.
            this.params.add(this.row.get(orderKeys[i]));
        }
        final String[] dataColumns = this.dataColumns;
        int j = 0;
        for (int length2 = dataColumns.length; j < length2; ++j) {
            this.params.add(this.row.get(dataColumns[j]));
        }
        // The flag tells the helper whether the order columns equal the key; the helper's returned
        // int becomes the last order-column value.
        final int run = this.lineInsert.run(this.table, this.orderKeys, this.dataColumns, this.params, this.key.equals(this.orderColumns), this.indexes);
        this.row.set(this.orderKeys[this.orderKeys.length - 1], run);
    }

    public void update() throws SQLException {
        // A plain UPDATE is used when the line position is unchanged; a change in the last order
        // column goes through the line helper instead.
        if (this.orderColumns == null || this.isSameOrderKey()) {
            this.updateRow();
        }
        else {
            this.updateLine();
        }
        if (this.childrenByTable != null) {
            // Every current child is updated whenever this table is, whether or not that child
            // changed.
            final Iterator iterator = this.childrenByTable.values().iterator();
            while (iterator.hasNext()) {
                ((FRM_TABLE)iterator.next()).update();
            }
        }
    }

    private void updateRow() throws SQLException {
        final int columnCount = this.columnType.getColumnCount();
        if (this.updateStatement == null) {
            this.sql.setLength(0);
            // For example, columns A,B,C with key A give "UPDATE T SET A=?,B=?,C=? WHERE A=?". New
            // values come from row and the WHERE key from rowAnt, so a changed key is written as
            // well.
            this.sql.append("UPDATE " + this.table + " SET " + this.columnType.getName(1) + "=?");
            for (int i = 2; i <= columnCount; ++i) {
                this.sql.append("," + this.columnType.getName(i) + "=?");
            }
            this.sql.append(" WHERE " + this.keys[0] + "=?");
            for (int j = 1; j < this.keys.length; ++j) {
                this.sql.append(" AND " + this.keys[j] + "=?");
            }
            this.updateStatement = this.prepareStatement(this.sql.toString());
        }
        int n = 1;
        for (int k = 1; k <= columnCount; ++k) {
            this.updateStatement.setObject(n++, this.row.get(k));
        }
        final String[] keys = this.keys;
        int length = 0;
        for (int length2 = keys.length; length < length2; ++length) {
            this.updateStatement.setObject(n++, this.rowAnt.get(keys[length]));
        }
        // Zero affected rows means no row has the previous key any more.
        if (this.updateStatement.executeUpdate() == 0) {
            throw new SQLException("No se ha podido actualizar la fila.");
        }
    }

    private boolean isSameOrderKey() throws SQLException {
        // All order columns but the last must be unchanged. For example, with order [DOC,POS] a
        // changed DOC throws, while only POS may differ.
        for (int length = this.orderKeys.length - 1, i = 0; i < length; ++i) {
            final String s = this.orderKeys[i];
            if (!equals(this.row.get(s), this.rowAnt.get(s))) {
                throw new SQLException("Las primeras columnas de ordenaci\u00f3n son distintas.");
            }
        }
        final String s2 = this.orderKeys[-1 + this.orderKeys.length];
        return equals(this.row.get(s2), this.rowAnt.get(s2));
    }

    private void updateLine() throws SQLException {
        if (this.lineUpdate == null) {
            (this.lineUpdate = new LINE_UPDATE()).init(this);
        }
        this.params.clear();
        final String[] orderKeys = this.orderKeys;
        int length;
        int i = 0;
        for (length = orderKeys.length; i < length; ++i) {
            // Previous order values are followed by the new last order value; for example, order
            // [DOC,POS] with previous 7,3 and new POS 5 gives [7, 3, 5].
            this.params.add(this.rowAnt.get(orderKeys[i]));
        }
        this.params.add(this.row.get(this.orderKeys[this.orderKeys.length - 1]));
        this.lineParams.clear();
        final String[] dataColumns = this.dataColumns;
        int j = 0;
        for (int length2 = dataColumns.length; j < length2; ++j) {
            this.lineParams.add(this.row.get(dataColumns[j]));
        }
        final int run = this.lineUpdate.run(this.table, this.orderKeys, this.params, this.dataColumns, this.lineParams, this.key.equals(this.orderColumns));
        this.row.set(this.orderKeys[this.orderKeys.length - 1], run);
    }

    public void delete() throws SQLException {
        // Children are not touched here; only this table's row is removed.
        if (this.orderColumns == null) {
            this.deleteRow();
        }
        else {
            this.deleteLine();
        }
    }

    private void deleteRow() throws SQLException {
        if (this.deleteStatement == null) {
            this.sql.setLength(0);
            this.sql.append("DELETE FROM " + this.table);
            this.sql.append(" WHERE " + this.keys[0] + "=?");
            for (int i = 1; i < this.keys.length; ++i) {
                this.sql.append(" AND " + this.keys[i] + "=?");
            }
            this.deleteStatement = this.prepareStatement(this.sql.toString());
        }
        int n = 1;
        final String[] keys = this.keys;
        int length = 0;
        for (int length2 = keys.length; length < length2; ++length) {
            // The key comes from rowAnt, which refreshPrevious has just reloaded from the
            // database.
            this.deleteStatement.setObject(n++, this.rowAnt.get(keys[length]));
        }
        if (this.deleteStatement.executeUpdate() == 0) {
            throw new SQLException("No se ha podido borrar la fila.");
        }
    }

    private void deleteLine() throws SQLException {
        if (this.lineDelete == null) {
            (this.lineDelete = new LINE_DELETE()).init(this);
        }
        this.params.clear();
        final String[] orderKeys = this.orderKeys;
        int length;
        int i = 0;
        for (length = orderKeys.length; i < length; ++i) {
            this.params.add(this.rowAnt.get(orderKeys[i]));
        }
        this.lineDelete.run(this.table, this.orderKeys, this.params, this.key.equals(this.orderColumns));
    }

    private void refreshPrevious() throws SQLException {
        // This table is checked before its children, recursively down the tree.
        this.checkConflicts();
        if (this.childrenByTable != null) {
            final Iterator iterator = this.childrenByTable.values().iterator();
            while (iterator.hasNext()) {
                ((FRM_TABLE)iterator.next()).refreshPrevious();
            }
        }
    }

    // Compares the previous row with the stored one and fails if another user changed a column being edited.
    private void checkConflicts() throws SQLException {
        // Looked up by the previous key; if that row is gone, the update or delete fails.
        final ResultSet selectByKey = this.selectByKey(this.rowAnt);
        if (!selectByKey.next()) {
            throw new SQLException("No se ha encontrado la fila anterior.");
        }
        for (int i = 1; i <= this.fieldCount; ++i) {
            final Object object = this.row.get(i);
            final Object object2 = this.rowAnt.get(i);
            final Object object3 = selectByKey.getObject(i);
            // A difference between the previous and stored values means someone else changed the
            // column. Row 11, rowAnt 10, stored 12 throws; row 10, rowAnt 10, stored 12 only sets
            // the flag, unless forceCheck is set.
            final boolean missing = !equals(object2, object3);
            if (missing) {
                this.result.set("FRM_CAMBIOS_AJENOS", true);
            }
            if (missing && (this.forceCheck || !equals(object, object2))) {
                final StringBuilder sb = new StringBuilder();
                sb.append("La fila ha sido modificada por otro usuario.");
                sb.append("\nPulse 'deshacer' y revise los datos.\n");
                sb.append("\n      Columna: " + this.table + "." + this.columnType.getName(i));
                sb.append("\n        Valor: " + object);
                sb.append("\nVal. anterior: " + object2);
                sb.append("\n  Valor le\u00eddo: " + object3);
                if (object != null) {
                    sb.append("\n         Tipo: " + object.getClass().getName());
                }
                else if (object2 != null) {
                    sb.append("\nTipo anterior: " + object2.getClass().getName());
                }
                throw new SQLException(sb.toString());
            }
            // Columns this caller left unchanged take the stored value in both rows, so the update
            // does not overwrite others' changes and hasChanges ignores them.
            if (equals(object, object2)) {
                this.row.set(i, object3);
                this.rowAnt.set(i, object3);
            }
        }
        // Columns beyond the listed ones are never checked; they are simply replaced with the
        // stored values in both rows.
        for (int j = 1 + this.fieldCount; j <= this.columnType.getColumnCount(); ++j) {
            final Object object4 = selectByKey.getObject(j);
            this.row.set(j, object4);
            this.rowAnt.set(j, object4);
        }
    }

    public void setResult(final boolean hasResult) {
        this.hasResult = hasResult;
    }

    protected void publishRow() {
        this.result.set(this.row);
        this.hasResult = true;
    }

    private void finishDelete() throws SQLException {
        // With autoIncrement, the last key is cleared and a new value is obtained from GET_COLAUTO
        // using the key values as parameters; the published row carries that value.
        if (this.autoIncrement) {
            this.rowAnt.setNull(this.keys[this.keys.length - 1]);
            this.fetchAutoId(this.rowAnt);
        }
        this.result.set(this.rowAnt);
        // For ordered tables the order columns are nulled and the key columns restored, so only
        // order columns outside the key stay null. For example, keys [DOC] with order [DOC,POS]
        // publish DOC and a null POS.
        if (this.orderColumns != null) {
            for (final String s : this.orderKeys) {
                this.result.setNull(s);
            }
            for (final String s2 : this.keys) {
                this.result.set(s2, this.rowAnt.get(s2));
            }
        }
        this.hasResult = true;
    }

    private void fetchAutoId(final SQLRow sqlRow) throws SQLException {
        this.params.clear();
        final String[] keys = this.keys;
        int length;
        int i = 0;
        for (length = keys.length; i < length; ++i) {
            this.params.add(sqlRow.get(keys[i]));
        }
        if (this.autoIdQuery == null) {
            (this.autoIdQuery = new GET_COLAUTO()).init(this);
        }
        // The helper's return value becomes the last key column of the given row.
        sqlRow.set(this.keys[this.keys.length - 1], this.autoIdQuery.run(false, this.table, this.key, this.params));
    }

    public final String getTable() {
        return this.table;
    }

    public final String getKey() {
        return this.key;
    }

    public final SQLRow getRow() {
        return this.row;
    }

    public final SQLRow getRowAnt() {
        return this.rowAnt;
    }

    /**
     * Looks up a child of the current run. The map is emptied when run ends, so this works only
     * during a run, and an unknown table name throws NullPointerException.
     */
    public final SQLRow getRow(final String s) {
        return ((FRM_TABLE)this.childrenByTable.get(s)).row;
    }

    public final SQLRow getRowAnt(final String s) {
        return ((FRM_TABLE)this.childrenByTable.get(s)).rowAnt;
    }

    public final SQLRow getResult() {
        return this.result;
    }

    public final void setAdditionalParameter(final Object additionalParameter) {
        this.additionalParameter = additionalParameter;
    }

    public final void setAdditionalParameter(final String s, final Object o) {
        // Requires the additional parameter to be null or an XMap; the map is created on first
        // use.
        XMap additionalParameter = (XMap)this.additionalParameter;
        if (additionalParameter == null) {
            additionalParameter = new XMap();
            this.additionalParameter = additionalParameter;
        }
        additionalParameter.put(s, o);
    }

    public final Object getAdditionalParameter() {
        return this.additionalParameter;
    }

    public final Object getAdditionalParameter(final String s) {
        final XMap xMap = (XMap)this.additionalParameter;
        return (xMap == null) ? null : xMap.get(s);
    }

    private static void validateNames(final String... array) {
        for (final String s : array) {
            if (s != null) {
                // A name passes only if it is upper case and made of letters, digits, '_', '$' and
                // ','. For example, "EMP,NUM" passes, while "emp" and "EMP NUM" fail; nulls are
                // skipped.
                if (!s.equals(s.toUpperCase()) || !isNameList(s)) {
                    throw new IllegalArgumentException(s);
                }
            }
        }
    }

    private static boolean isNameList(final String s) {
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != ',') {
                return false;
            }
        }
        return true;
    }

    @Override
    public SQLRow next() {
        // Returns the result once per publish; further calls return null until something publishes
        // again.
        final boolean hasResult = this.hasResult;
        this.hasResult = false;
        return hasResult ? this.result : null;
    }

    // Ensures that subclasses overriding close() still call this implementation.
    private void closeChecked() throws SQLException {
        // Reset first, so only a close() that reaches the end of this implementation sets it
        // again.
        this.closed = false;
        this.close();
        if (!this.closed) {
            throw new AssertionError("Una subclase de FRM_TABLE ha redefinido la funci\u00f3n 'close' sin llamar a la de la superclase.");
        }
    }

    @Override
    public void close() throws SQLException {
        // Each statement is nulled after closing, so its builder prepares it again on next use.
        close(this.columnsStatement);
        this.columnsStatement = null;
        close(this.parentStatement);
        this.parentStatement = null;
        // Forgotten with its statement, so setParentTable prepares it again for the same names.
        this.parentTable = null;
        close(this.insertStatement);
        this.insertStatement = null;
        close(this.selectStatement);
        this.selectStatement = null;
        close(this.updateStatement);
        this.updateStatement = null;
        close(this.deleteStatement);
        this.deleteStatement = null;
        close(this.autoIdQuery);
        close(this.lineInsert);
        close(this.lineUpdate);
        close(this.lineDelete);
        // Children are closed through closeChecked, so a child whose close() skips this
        // implementation is caught as well.
        if (this.children != null) {
            final Iterator iterator = this.children.iterator();
            while (iterator.hasNext()) {
                ((FRM_TABLE)iterator.next()).closeChecked();
            }
        }
        this.closed = true;
    }
}
