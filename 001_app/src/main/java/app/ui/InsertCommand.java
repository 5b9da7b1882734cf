/*
 * Prepares and runs a single-row insert into one table. The constructor reads a token stream,
 * opens the table, records an 'I' table grant for the session user, builds a row prefilled with
 * column defaults, maps the named columns and registers optional auto-numbered indexes. execute
 * binds the values and checks required columns and the insert policy. It then computes auto values
 * and inserts the row, either directly for temporary tables and exclusive sessions or otherwise
 * under row, reference and unique locks. The return value is the number computed for the first
 * auto index, or 1 when none was declared.
 */
package app.ui;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import lib.util.TextUtil;
import lib.util.XArray;

public class InsertCommand extends StatementCommand {
  private TableWriter table;
  /**
   * Alias definition found under the table's name; when it is non-null, every row must match it or
   * the insert is denied.
   */
  private IndexDef insertPolicy;
  /**
   * A single Record reused by every execute. Defaults are set once in the constructor, and each
   * run overwrites the bound columns and the auto columns.
   */
  private Record row;
  /**
   * Table column index for each position of the statement's column list, parallel to values.
   */
  private int[] columnIndexes;
  /**
   * Column indexes of the auto columns; bindValues nulls them before each run, so a value is
   * computed unless the statement supplies one.
   */
  private int[] keyIndexes;
  private XArray values;
  /**
   * Each entry is the String[] of column names of one auto index, the last name being the
   * auto-numbered column; autoIndexIds holds the matching index id at the same position. All three
   * auto fields stay null when no auto index is declared.
   */
  private ArrayList autoIndexes;
  private HashSet autoColumnNames;
  private ArrayList autoIndexIds;
  
  /**
   * Expects tokens in this order: code 47, the table name (code 59), the column name list, code
   * 98, the value list, then any number of code 44 plus column-list pairs, each declaring an auto
   * index.
   */
  public InsertCommand(WeakReference session, boolean shared, Iterator tokens) {
    super(session, shared);
    SqlToken tk = (SqlToken)tokens.next();
    assert tk.getCode() == 47;
    tk = (SqlToken)tokens.next();
    assert tk.getCode() == 59;
    String tableName = tk.toString();
    DatabaseSession ss = connection();
    this.table = ss.openTable(tableName);
    TableDef def = table.getSchema();
    insertPolicy = ss.findAlias(def.getName());
    // A table whose isDirty reports false is rejected with ReadOnlyTableException before the grant
    // is recorded or any row state is built.
    if (table.isDirty() == false) {
      throw new ReadOnlyTableException(tableName);
    }
    ss.addTableGrant(ss.getUserName(), "I", def.getCreator(), def.getAlias());
    initRow(def);
    column:
    {
      XArray colNames = (XArray)tokens.next();
      initColumnIndexes(colNames);
    }
    tk = (SqlToken)tokens.next();
    assert tk.getCode() == 98;
    value:
    {
      setValues((XArray)tokens.next());
    }
    while (tokens.hasNext() == true) {
      tk = (SqlToken)tokens.next();
      assert tk.getCode() == 44;
      addAutoIndex(def, (XArray)tokens.next());
    }
    // Runs after every auto index has been added, so keyIndexes covers all auto columns.
    initAutoColumns(def);
  }

  private void initRow(TableDef def) {
    this.row = new Record(def);
    int columnCount = def.getColumnCount();
    for (int nx = 0; nx < columnCount; ++nx) {
      Column column;
      column = def.getColumn(nx);
      Object defaultValue = column.getDefaultValue();
      if (defaultValue != null) {
        row.assignValue(nx, defaultValue);
      }
    }
  }

  private void initColumnIndexes(XArray names) {
    this.columnIndexes = new int[names.size()];
    TableDef def = row.getDefinition();
    for (int nx = 0; nx < columnIndexes.length; ++nx) {
      SqlToken tk = (SqlToken)names.get(nx);
      assert tk.getCode() == 59;
      this.columnIndexes[nx] = def.columnIndexOf(tk.toString());
    }
  }

  /**
   * The value count must equal the column list length, because bindValues pairs values with
   * columns by position.
   */
  private void setValues(XArray list) {
    this.values = list;
    if (values.size() != columnIndexes.length) {
      throw new StatementException("El número de columnas no coincide con el de los valores.");
    }
  }

  /**
   * The named columns must match an existing index with exactly as many columns, and the last name
   * becomes an auto column. Example: columns (A, B) need a two-column index, and B is then
   * numbered within each value of A.
   */
  private void addAutoIndex(TableDef def, XArray cols) {
    if (autoIndexes == null) {
      autoIndexes = new ArrayList();
      autoColumnNames = new HashSet();
      autoIndexIds = new ArrayList();
    }
    String[] names = new String[cols.size()];
    for (int nx = 0; nx < names.length; ++nx) {
      SqlToken tk = (SqlToken)cols.get(nx);
      assert tk.getCode() == 59;
      names[nx] = tk.toString();
    }
    int indexId = def.findIndex(names);
    if (indexId == -1) {
      throw new DbException("La tabla " + def.getName() + " no puede indexar: " + TextUtil.joinCsv(names));
    }
    if (names.length != def.getKey(indexId).columnCount()) {
      throw new DbException("Para calcular una columna automática, el índice debe tener el mismo número de columnas.");
    }
    this.autoIndexes.add(names);
    this.autoColumnNames.add(names[names.length - 1]);
    this.autoIndexIds.add(Integer.valueOf(indexId));
  }

  /**
   * Because autoColumnNames is a set, an auto column named by two indexes appears only once in
   * keyIndexes.
   */
  private void initAutoColumns(TableDef def) {
    if (autoColumnNames != null) {
      int nx = 0;
      this.keyIndexes = new int[autoColumnNames.size()];
      Iterator iter = autoColumnNames.iterator();
      while (iter.hasNext() == true) {
        String columnName = (String)iter.next();
        keyIndexes[nx++] = def.columnIndexOf(columnName);
      }
    }
  }

  @Override
  public Object execute(DataReader in, DataWriter out) throws IOException {
    if (this.table.isClosed() == true) {
      throw new ClosedStatementException();
    }
    DatabaseSession ss = connection();
    TableDef def = table.getSchema();
    KeyDefinition primaryKey = def.getPrimaryIndex().getColumns();
    boolean temporary = def.isTemporary();
    boolean exclusive = ss.isExclusive();
    boolean tempScope = ss.inTempScope();

    // Non-temporary inserts outside an exclusive session and outside temp scope call flushPending
    // before any checks or locks.
    if (temporary == false && exclusive == false && tempScope == false) {
      ss.flushPending();
    }

    LockHandle newLock = null;
    LockHandle prevLock = null;
    ArrayList referenceLocks = null;
    ArrayList uniqueLocks = null;
    try {
      // Stays 1 when there is no auto index, and this is the value returned.
      int autoValue = 1;
      bindValues();
      checkRequiredColumns();
      // Temporary tables and exclusive sessions take no locks: the row is checked and inserted
      // directly, and referenced keys are checked only for non-temporary tables.
      if (temporary == true || exclusive == true) {
        if (autoIndexes != null) {
          autoValue = computeAutoValue();
        }
        checkInsertPolicy();
        if (temporary == false) {
          ss.checkReferencedKeys(row);
        }
        table.insert(row);
        return autoValue;
      }
      if (autoIndexes != null) {
        // Bloqueo la tabla mientras calculo los valores automáticos.
        table.lockTable();
      }
      try {
        // Each pass recomputes the auto values and locks the row's primary key; without auto
        // indexes one pass is enough. With auto indexes, a lock whose hasWaited is true starts
        // another pass while the earlier lock is kept, for at most 11 passes. If the new lock is
        // not acquired but the kept one is, the kept lock is used and the loop ends.
        for (int tries = 1; true; ++tries) {
          if (autoIndexes != null) {
            autoValue = computeAutoValue();
          }
          checkInsertPolicy();
          // In temp scope no row lock is taken at all.
          if (tempScope == true) {
            break;
          }
          KeyRecord key = new KeyRecord(primaryKey, row);
          newLock = table.lockRow(true, key);
          if (this.autoIndexes == null) {
            break;
          }
          if (newLock.isAcquired() == false) {
            if (prevLock != null && prevLock.isAcquired() == true) {
              newLock = prevLock;
              prevLock = null;
              break;
            }
          }
          if (newLock.hasWaited() == false || tries > 10) {
            break;
          }
          if (prevLock != null) {
            prevLock.release();
          }
          prevLock = newLock;
        }
        if (tempScope == true) {
          ss.checkReferencedKeys(row);
        }
        else {
          // Outside temp scope the reference and unique checks return lock lists, which the outer
          // finally releases after the insert.
          referenceLocks = ss.checkReferenced(row);
          uniqueLocks = ss.lockUniqueRowsNoOther(row);
        }
        ss.insertRow(table, row); 
        if (newLock != null) {
          // El lock queda a cargo del undo; aquí ya no se libera.
          ss.pushUndo(newLock);
          newLock = null;
        }
      }
      finally {
        if (this.autoIndexes != null) {
          table.unlockTable();
        }
      }
      return autoValue;
    }
    catch (DbException ex) {
      throw wrapError(ex, def, new KeyRecord(primaryKey, row));
    }
    finally {
      if (newLock != null) {
        newLock.release();
      }
      if (prevLock != null) {
        prevLock.release();
      }
      if (referenceLocks != null) {
        LockGroup.releaseAll(referenceLocks);
      }
      if (uniqueLocks != null) {
        LockGroup.releaseAll(uniqueLocks);
      }
    }
  }

  /**
   * Auto columns are nulled first, so a value computed in an earlier run is not reused. Each value
   * token's get() result is then written to its mapped column, and the third argument is true only
   * for non-null values.
   */
  private void bindValues() {
    if (keyIndexes != null) {
      for (int nx : keyIndexes) {
        row.setValue(nx, null, false);
      }
    }
    for (int nx = 0; nx < columnIndexes.length; ++nx) {
      Object value = ((SqlToken)values.get(nx)).get();
      row.setValue(columnIndexes[nx], value, value != null);
    }
  }

  /**
   * Throws NullColumnException for the first non-nullable column that is still null. Auto columns
   * are exempt, because computeAutoValue fills them later.
   */
  private void checkRequiredColumns() {
    TableDef def = row.getDefinition();
    int count = def.getColumnCount();
    for (int nx = 0; nx < count; ++nx) {
      if (row.getValue(nx) == null) {
        Column column = def.getColumn(nx);
        if (column.isNullable() == false) {
          String name = column.getName();
          if (autoColumnNames == null || autoColumnNames.contains(name) == false) {
            throw new NullColumnException(name);
          }
        }
      }
    }
  }

  private void checkInsertPolicy() {
    if (insertPolicy != null && insertPolicy.matches(row) == false) {
      throw new AccessDeniedException(
          connection().getUserName(), "INSERT", 
          insertPolicy.getSchemaName(), insertPolicy.getObjectName());
    }
  }

  /**
   * For each auto index, the row's own trailing number is kept when it is present, below
   * Integer.MAX_VALUE and not already in the index. Otherwise the new number is one more than the
   * number found among entries with the same leading key columns and prefix, or 1 if there is
   * none. The result, rebuilt with the prefix for NCHAR columns, is written to the row.
   */
  private int computeAutoValue() {
    Integer firstResult = null;
    TableDef def = table.getSchema();
    int nMax = autoIndexes.size();
    for (int nx = 0; nx < nMax; ++nx) {
      String[] names = (String[])autoIndexes.get(nx);
      int keyCount = names.length - 1;
      int columnIndex = def.columnIndexOf(names[keyCount]);
      int indexId = ((Integer)autoIndexIds.get(nx)).intValue();
      KeyDefinition keyDef = def.getKey(indexId);
      assert names[keyCount].equals(keyDef.columnName(keyCount));

      DirectedCursor cursor = table.newIndexCursor(indexId);
      int type = keyDef.columnType(keyCount).getSqlType();
      assert type == Types.NCHAR || type == Types.INTEGER;

      boolean stringType = type == Types.NCHAR;
      Object value = row.getValue(def.columnIndexOf(names[keyCount]));
      String prefix = extractPrefix(value);
      Integer resultValue = extractNumber(value);
      if (resultValue != null) {
        if (resultValue.intValue() == Integer.MAX_VALUE) {
          // No puede usar el numero del VALUE.
          resultValue = null;
        }
        else {
          // Seeks to the full row key; an equal value at the cursor means this number is already
          // taken.
          cursor.seekTo(new KeyRecord(keyDef, row));
          if (cursor.isPositioned() == true && value.equals(cursor.getCurrent().getValue(keyCount)) == true) {
            // Ya existia, hay que buscar otro numero.
            resultValue = null;
          }
        }
      }
      if (resultValue == null) {
        // Example: an integer column with no leading columns and last index entry 41 gets 42; an
        // empty index gives 1.
        if (keyCount == 0 && prefix == null) {
          // Sin prefijo: sigue al último valor del índice.
          cursor.moveLast();
          if (cursor.hasCurrent() == false) {
            resultValue = new Integer(1);
          }
          else {
            Object current = cursor.getCurrent().getValue(keyCount);
            resultValue = extractNumber(current);
            resultValue = new Integer(resultValue == null ? 1 : resultValue.intValue() + 1);
          }
        }
        else {
          // Necesito buscar despues del mayor nro.
          KeyRecord firstKey = new KeyRecord(keyDef);
          // The search key holds the prefix followed by Integer.MAX_VALUE, above any real number
          // for that prefix, plus the row's leading column values. Example: row value "INV" has
          // prefix "INV" and no number; if the entry found is "INV41" under the same leading keys,
          // the new value is "INV42".
          firstKey.setValue(keyCount, formatAutoValue(stringType, prefix, new Integer(Integer.MAX_VALUE)));
          for (int ix = 0; ix < keyCount; ++ix) {
            firstKey.setValue(ix, row.getValue(def.columnIndexOf(names[ix])));
          }
          cursor.seekNeighbor(firstKey, false);
          Object current = (cursor.hasCurrent() == false) ? null : cursor.getCurrent().getValue(keyCount);

          // Falls back to 1 when no entry is found, when the leading key columns differ, or when
          // the entry lacks the prefix.
          if (current == null || cursor.getCurrent().sameKeyPrefix(firstKey, keyCount) == false || 
                (prefix != null && ((String)current).startsWith(prefix) == false)) {
            resultValue = new Integer(1);
          }
          else {
            current = extractNumber(current);
            resultValue = new Integer(current == null ? 1 : ((Integer)current).intValue() + 1);
          }
        }
        row.assignValue(columnIndex, formatAutoValue(stringType, prefix, resultValue));
      }
      // Only the first index's number is returned, although every auto column is filled.
      if (firstResult == null) {
        firstResult = resultValue;
      }
    }
    return firstResult.intValue();
  }

  /**
   * Example: NCHAR with prefix "A" and 7 gives "A7", NCHAR without a prefix gives "7", and an
   * INTEGER column gets the Integer itself.
   */
  private Object formatAutoValue(boolean stringType, String prefix, Integer resultValue) {
    return stringType ? (prefix == null ? Integer.toString(resultValue.intValue()) : prefix + resultValue) : resultValue;
  }

  /**
   * Returns the text before the trailing digit run: "A7" gives "A", and "INV", which has no
   * digits, is returned whole. Integer and null values have no prefix.
   */
  private String extractPrefix(Object current) {
    String result;
    if (current instanceof Integer || current == null) {
      result = null;
    }
    else {
      String value = (String)current;
      int nx = value.length();
      while (--nx >= 0 && Character.isDigit(value.charAt(nx)) == true) {
      }
      nx += 1;
      result = nx < value.length() ? value.substring(0, nx) : value;
    }
    return result;
  }

  /**
   * Returns the trailing digit run as an Integer: "A7" gives 7 and "INV" gives null, while Integer
   * and null pass through. A digit run beyond int range makes the Integer constructor throw
   * NumberFormatException.
   */
  private Integer extractNumber(Object value) {
    Integer result;
    if (value instanceof Integer || value == null) {
      result = (Integer)value;
    }
    else {
      String current = (String)value;
      int nx = current.length();
      while (--nx >= 0 && Character.isDigit(current.charAt(nx)) == true) {
      }
      nx += 1;
      result = nx < current.length() ? new Integer(current.substring(nx)) : null;
    }
    return result;
  }

  /**
   * Builds the detail text from the key values, for example "INSERT INTO T: 5, X" for the key (5,
   * X), and wraps the original exception in a new DbException.
   */
  private DbException wrapError(DbException ex, TableDef def, KeyRecord keyRecord) {
    StringBuilder text = new StringBuilder();
    text.append("INSERT INTO " + def.getName());
    if (keyRecord != null) {
      text.append(": " + keyRecord.getValue(0));
      int columnCount = keyRecord.getLayout().columnCount();
      for (int nx = 1; nx < columnCount; ++nx) {
        text.append(", " + keyRecord.getValue(nx));
      }
    }
    DbException wrap = new DbException(ex);
    wrap.setDetail(text.toString());
    return wrap;
  }
}
