/*
 * Runs a DELETE whose optional WHERE clause is a set of column = value pairs, removing rows
 * through an index whose leading columns match the filtered columns. The constructor resolves the
 * table and its alias reference and parses the conditions. Each execute turns the condition tokens
 * into the values map and passes it to deleteWhere. For every matched row, deleteWhere locks it
 * where needed, deletes it and then calls deleteChildren, which applies each referencing foreign
 * key's ON DELETE action through deleteReferencing. A cascade re-enters deleteWhere with a fresh
 * map, and the map identity test in writeLog and checkConstraint depends on that.
 */
package app.ui;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lib.util.XArray;

/**
 * Ejecución de comandos DELETE.
 */
public class DeleteCommand extends StatementCommand {
    /**
     * Accumulates over the whole cascade, so rows set to null by SET NULL are counted too; execute
     * resets it before each non-temporary run.
     */
    private int rowCount; // cantidad de registros borrados

    private String tableName; // nombre de la tabla a la que se aplica el delete
    /**
     * Resolved once at construction; deleteWhere uses its own local schema from the opened table
     * because cascades run it for child tables.
     */
    private TableDef tableDef; // definición de la table a la que se aplica el delete

    // condición que deben cumplir las filas para poder borrarlas
    private IndexDef parentReference;
    // condiciones de la cláusula where: columna -> token del valor
    private HashMap conditions = new HashMap();
    // valores de las condiciones de la cláusula where
    private HashMap values = new HashMap();

    /**
     * If the iterator has anything, it must be a token with code 100 followed by an XArray of
     * WHERE tokens and nothing after them. Without a WHERE clause the conditions map stays empty.
     * An unknown table or a bad clause therefore fails here, before execute.
     */
    public DeleteCommand(WeakReference conn, boolean results, String table, Iterator iter) {
        super(conn, results);

        DatabaseSession session = connection();
        tableName = table;
        tableDef = session.findDefinition(tableName);
        // May be null, and then checkConstraint lets every row through.
        parentReference = session.findAlias(tableDef.getName());

        if (iter.hasNext()) {
            SqlToken token = (SqlToken) iter.next();
            if (token.getCode() != 100)
                throw new AssertionError();
            parseConditions((XArray) iter.next());
            assert !iter.hasNext();
        }
    }

    /**
     * Reads groups of three tokens: a column token with code 59, a value token, then "=". Tokens
     * with code 4 are skipped between groups. Example: NAME 'x' = (4) ID 5 = yields conditions
     * {NAME -> 'x', ID -> 5}.
     */
    private void parseConditions(XArray list) {
        // tokens: (columna valor = [AND])+
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            SqlToken t = (SqlToken) iter.next();
            if (t.getCode() == 4)
                continue;
            if (t.getCode() != 59)
                throw new StatementException("Expresión de la cláusula WHERE no soportada.");
            String columnName = t.toString();
            t = (SqlToken) iter.next();
            // put returns the previous token, so naming a column twice is rejected rather than
            // letting the later value silently replace the earlier one.
            if (conditions.put(columnName, t) != null)
                throw new StatementException("Expresión de la cláusula WHERE no soportada.");
            t = (SqlToken) iter.next();
            if (!t.toString().equals("="))
                throw new StatementException("Expresión de la cláusula WHERE no soportada.");
        }
        // A WHERE clause that held only skipped tokens gives no conditions and is refused, so a
        // parsed WHERE always has at least one column.
        if (conditions.isEmpty())
            throw new StatementException("Expresión de la cláusula WHERE no soportada.");
    }

    @Override
    public Object execute(DataReader in, DataWriter out) throws IOException {
        DatabaseSession connection = connection();
        if (!tableDef.isTemporary() && !connection.isExclusive() && !connection.inTempScope())
            connection.flushPending();

        // The values are re-read from the tokens on every call, overwriting the entries from the
        // previous execution under the same column keys.
        for (Iterator iter = conditions.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            values.put(entry.getKey(), ((SqlToken) entry.getValue()).get());
        }
        // A temporary table with no WHERE clause only reports tempRowCount and deletes nothing
        // here; every other case goes through deleteWhere.
        if (conditions.isEmpty() && tableDef.isTemporary()) {
            rowCount = connection.tempRowCount(tableName);
        } else {
            // The reset is needed because the field keeps counting across calls, including rows
            // counted by deleteReferencing.
            rowCount = 0;
            deleteWhere(connection, tableName, values);
        }
        return rowCount;
    }

    /**
     * eliminar registros en una tabla aplicando un filtro simple, con la posibi-
     * lidad de especificar referencias para una vinculación.
     * @param values Un mapa con los nombres de las columnas en clave y los
     *            valores del filtro en valor. Este filtro identifica los
     *            registros que será preciso borrar.
     */
    private void deleteWhere(DatabaseSession connection, String tableName, HashMap values) throws IOException {
        // Deletes the rows whose leading index columns equal the filter. This method is re-entered
        // by ON DELETE CASCADE with a fresh map, so the privilege check and the alias check run only
        // for the top-level call, where the map is the values field.
        TableWriter table = connection.openTable(tableName);
        // Shadows the field on purpose, because on a cascade tableName is a child table.
        TableDef tableDef = table.getSchema();
        String qualifiedName = tableDef.getName();
        // The primary key layout; the reference comparison with indexDef further on tells whether
        // the chosen index is the primary one.
        KeyDefinition key = tableDef.getPrimaryIndex().getColumns();
        // These three flags, read once, choose between direct removal and the locked,
        // undo-recorded path for every row in the scan.
        boolean isTemporary = tableDef.isTemporary();
        boolean exclusiveMode = connection.isExclusive();
        boolean inTempScope = connection.inTempScope();

        // A table whose file is read-only (isDirty false) is refused before anything is checked or
        // locked.
        if (!table.isDirty())
            throw new ReadOnlyTableException(qualifiedName);

        // Runs before any row is read, so a failed privilege check aborts the statement with
        // nothing deleted.
        writeLog(connection, values, "D", tableDef);

        // The number of filter columns, which is the number of leading index columns each cursor
        // entry must share with the search key.
        int pefixLength = values.size();
        // The chosen index must begin with exactly the filter's columns. Example: the filter
        // {CREATOR, NAME} needs an index led by those two columns. -1 means no such index exists,
        // and the delete is refused.
        int index = tableDef.findPrefixIndex(values.keySet());
        if (index == -1)
            throw new StatementException("No puedo borrar sin índice");
        KeyDefinition indexDef = tableDef.getKey(index);
        KeyRecord searchKey = new KeyRecord(indexDef, values);
        KeyRecord current = null;
        LockHandle lock = null;
        ArrayList deletedRows = null, simpleLockTable = null;
        try {
            DirectedCursor cursor = table.newIndexCursor(index);
            // Positions the cursor from the search key; the loop then walks forward until the
            // prefix stops matching.
            cursor.seekNeighbor(searchKey, true);
            while (cursor.isPositioned()) {
                current = cursor.getCurrent();
                // Rows under one prefix are contiguous in the index, so the first mismatch ends
                // the scan; the finally block still releases any held locks.
                if (!current.sameKeyPrefix(searchKey, pefixLength))
                    return;
                // An entry from a secondary index is rebuilt as a primary key record from the full
                // row, so that locking, removal and cascades all work by primary key. An entry
                // whose row is gone is skipped.
                if (key != indexDef) {
                    Record full = table.getRowByKey(current);
                    if (full == null) {
                        cursor.moveNext();
                        continue;
                    }
                    current = new KeyRecord(key, current.getRecNo(), full);
                }
                if (!isTemporary && !exclusiveMode && !inTempScope)
                    lock = table.lockRow(true, current);
                // The row is read again after locking because it may have vanished in between; if
                // so, the lock is dropped and the row is not counted.
                Record r = table.getRowByKey(current);
                if (r == null) {
                    if (lock != null) {
                        lock.release();
                        lock = null;
                    }
                } else {
                    // In temporary or exclusive mode the row is removed directly with no undo
                    // records, and cascades run only for a persistent table.
                    if (isTemporary || exclusiveMode) {
                        table.removeRow(current.getRecNo(), r);

                        if (!isTemporary)
                            deleteChildren(connection, qualifiedName, tableDef, current);

                    } else {
                        // The alias condition is checked before any referenced rows are locked, so
                        // a refused row takes no locks.
                        checkConstraint(values, r);

                        if (!inTempScope) {
                            // The referenced-row and unique-row lock sets are taken before
                            // deleteRow. If deleteRow throws, the finally block releases them.
                            deletedRows = connection.lockReferenced(r);
                            simpleLockTable = connection.lockUniqueRowsNoOther(r);
                        }

                        connection.deleteRow(table, current.getRecNo(), r);

                        if (!inTempScope) {
                            // After a successful delete, the row lock and both lock sets pass to
                            // the session's undo. The locals are nulled so the finally block does
                            // not release what the session now owns.
                            connection.pushUndo(lock);
                            lock = null; // para no liberarlo
                            connection.pushUndoAll(simpleLockTable);
                            simpleLockTable = null;
                            connection.pushUndoAll(deletedRows);
                            deletedRows = null;
                        }

                        // Children are handled only after the parent row is gone, and each child
                        // delete runs inside this same loop iteration.
                        deleteChildren(connection, qualifiedName, tableDef, current);
                    }
                    // Only rows that still existed after locking are counted.
                    rowCount++;
                }
                cursor.moveNext();
            }
        } catch (DbException dbe) {
            // A null action makes wrapError label the failure as DELETE FROM this table, with the
            // key of the row being processed.
            throw wrapError(dbe, null, tableDef, current);
        } finally {
            if (lock != null)
                lock.release();
            if (simpleLockTable != null)
                LockGroup.releaseAll(simpleLockTable);
            if (deletedRows != null)
                LockGroup.releaseAll(deletedRows);
        }
    }

    /**
     * The map identity test means only the statement's own filter has its DELETE privilege checked
     * (addTableGrant checks, it grants nothing). Cascaded deletes build their own map and skip it.
     */
    private void writeLog(DatabaseSession connection, HashMap map, String operation, TableDef parentDef) {
        // In a cascade the map is a new HashMap, never the field, so no grant check happens for
        // child tables.
        if (values == map) { // sólo debe ser cuando no viene de un delete vinculado
            connection.addTableGrant(connection.getUserName(), operation, parentDef.getCreator(), parentDef.getAlias());
        }
    }

    /**
     * Applies only to the statement's own filter and only on the shared-mode branch of
     * deleteWhere. A row that does not match parentReference is refused, with an error naming the
     * alias's schema and object.
     */
    private void checkConstraint(HashMap map, Record row) {
        if (values == map && parentReference != null && !parentReference.matches(row)) {
            throw new AccessDeniedException(connection().getUserName(), "DELETE", parentReference.getSchemaName(),
                    parentReference.getObjectName());
        }
    }

    /**
     * For each table that references the parent, each of its foreign keys whose referenced
     * qualified name equals the parent's gets its own pass. A child holding two such keys is
     * therefore scanned twice.
     */
    private void deleteChildren(DatabaseSession connection, String parentTableName, TableDef parentDef,
            KeyRecord parentKey) throws IOException {
        for (Iterator iter = parentDef.getReferencingTables().iterator(); iter.hasNext();) {
            String name = (String) iter.next();
            TableWriter table = connection.openTable(name);
            TableDef childDef = table.getSchema();
            int total = childDef.foreignKeyCount();
            for (int i = 0; i < total; i++) {
                ForeignKeyDef foreign = childDef.getForeignKey(i);
                if (foreign.getRefQualified().equals(parentTableName))
                    deleteReferencing(connection, parentKey, childDef, table, foreign);
            }
        }
    }

    /**
     * Scans the child's foreign key index for rows pointing at the deleted parent key and applies
     * the key's ON DELETE action, R, C or N, to each live row.
     */
    private void deleteReferencing(DatabaseSession connection, KeyRecord parentKey, TableDef childDef,
            TableWriter childTable, ForeignKeyDef foreign) throws IOException {
        boolean exclusive = connection.isExclusive();
        boolean temporary = connection.inTempScope();
        KeyDefinition foreignKey = foreign.getColumns();
        char action = foreign.getOnDelete();
        KeyRecord current = null;
        LockHandle lock = null;
        ArrayList deletedRows = null, simpleLockTable = null;
        try {
            // Lays the parent key's values out in the foreign key's column layout to use as the
            // seek key.
            KeyRecord key = new KeyRecord(foreignKey, parentKey);
            DirectedCursor cursor = childTable.newIndexCursor(foreignKey.getKeyId());
            cursor.seekNeighbor(key, true);
            while (cursor.isPositioned()) {
                KeyRecord childKey = cursor.getCurrent();
                // The first entry that no longer matches the parent key ends the scan.
                if (!childKey.sameKey(parentKey))
                    return;
                Record r = childTable.getRowByKey(childKey);
                if (r != null) {
                    // Restrict throws at the first live child row, before any child is touched by
                    // this call.
                    if (action == 'R')
                        throw new MessageException("No se puede borrar el registro. Está utilizándose en "
                                + childDef.getName());
                    current = new KeyRecord(childDef.getPrimaryIndex().getColumns(), childKey.getRecNo(), r);
                    // Cascade builds a map of the child's primary key columns to their values and
                    // re-enters deleteWhere. Example: a child with primary key ID = 7 gives {ID ->
                    // 7}, which selects an index led by ID. Because the map is not the values
                    // field, no grant or alias check runs for it.
                    if (action == 'C') {
                        HashMap where = new HashMap();
                        int total = current.size();
                        for (int j = 0; j < total; j++) {
                            where.put(current.columnName(j), current.getValue(j));
                        }
                        deleteWhere(connection, childDef.getName(), where);
                    } else {
                        // Set null path: the child row is kept but its foreign key columns are
                        // cleared.
                        assert action == 'N';
                        if (!exclusive && !temporary)
                            lock = childTable.lockRow(true, current);
                        Record r2 = childTable.getRowByKey(current);
                        if (r2 == null) {
                            if (lock != null) {
                                lock.release();
                                lock = null;
                            }
                        } else {
                            boolean changed = false;
                            Record update = new Record(r2);
                            // Each foreign key column, at the position given by key.columnType(j),
                            // is nulled only if the child column is nullable. If none is nullable,
                            // the row cannot be detached and the delete fails.
                            for (int j = 0; j < parentKey.size(); j++) {
                                int col = key.columnType(j);
                                if (childDef.getColumn(col).isNullable()) {
                                    changed = true;
                                    update.assignValue(col, null);
                                }
                            }
                            if (!changed) {
                                throw new MessageException("No se ha podido borrar el registro porque se ha encontrado una "
                                        + "referencia a él que no se puede anular.");
                            }
                            // In exclusive mode the update is direct, with no locks and no undo.
                            // The temporary flag here is the session's temporary scope, not the
                            // table's own flag.
                            if (exclusive) {
                                childTable.updateRow(current.getRecNo(), r2, update);
                            } else {
                                if (!temporary) {
                                    // Unique-row locks are taken both for the old values against
                                    // the new ones and the reverse, before the update is applied.
                                    deletedRows = connection.lockUniqueRows(r2, update); // borrar
                                                                                         // aún
                                                                                         // no
                                                                                         // se
                                                                                         // hizo
                                    simpleLockTable = connection.lockUniqueRows(update, r2); // nuevo
                                }
                                connection.updateRow(childTable, current.getRecNo(), r2, update);
                                if (!temporary) {
                                    connection.pushUndo(lock);
                                    lock = null; // para no liberarlo
                                    // Once the update is done, the lock set taken for the new
                                    // values is released at once, while the row lock and the set
                                    // for the old values move to undo.
                                    LockGroup.releaseAll(simpleLockTable);
                                    simpleLockTable = null;
                                    connection.pushUndoAll(deletedRows);
                                    deletedRows = null;
                                }
                            }
                            // Nulled child rows add to the same counter that execute returns.
                            rowCount++;
                        }
                    }
                }
                cursor.moveNext();
            }
        } catch (DbException dbe) {
            // The action character makes the detail read ON DELETE RESTRICT, CASCADE or SET NULL,
            // followed by the child table.
            throw wrapError(dbe, Character.valueOf(action), childDef, current);
        } finally {
            if (lock != null)
                lock.release();
            if (simpleLockTable != null)
                LockGroup.releaseAll(simpleLockTable);
            if (deletedRows != null)
                LockGroup.releaseAll(deletedRows);
        }
    }

    /**
     * Builds a detail such as "ON DELETE CASCADE CHILD: 7, 3" or "DELETE FROM T: 7", listing every
     * column value of the current key when one is known. It returns a new DbException wrapping the
     * original with that detail.
     */
    private DbException wrapError(DbException dbe, Character actionCh, TableDef tableDef, KeyRecord current) {
        StringBuilder message = new StringBuilder();
        if (actionCh != null) {
            message.append("ON DELETE ");
            if (actionCh.charValue() == 'R')
                message.append("RESTRICT ");
            else if (actionCh.charValue() == 'C')
                message.append("CASCADE ");
            else if (actionCh.charValue() == 'N')
                message.append("SET NULL ");
        } else {
            message.append("DELETE FROM ");
        }
        message.append(tableDef.getName());
        if (current != null) {
            message.append(": " + current.getValue(0));
            for (int i = 1; i < current.getLayout().columnCount(); i++) {
                message.append(", " + current.getValue(i));
            }
        }
        dbe = new DbException(dbe);
        dbe.setDetail(message.toString());
        return dbe;
    }
}
