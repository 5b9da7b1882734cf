/*
 * Parses an UPDATE into per-column assignments and a WHERE map, then applies them row by row
 * through an index cursor. The constructor opens the table and takes the alias constraint. It
 * rejects a read-only table, parses the SET clause into ColumnAssignment objects and parses the
 * WHERE clause, then chooses the index to scan. Each execute resolves the WHERE tokens to values
 * and walks the index entries whose leading columns match. For each row it locks, checks, and
 * writes the new row. Per-row locks either move to the session's undo list or are released in a
 * finally block.
 */
package app.ui;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class UpdateStatement extends StatementCommand {
    public UpdateStatement(WeakReference sessionRef, boolean separator,String tableName, Iterator tokens) {
        super(sessionRef,separator);

        DatabaseSession session = connection();
        table = session.openTable(tableName);
        TableDef tDef = table.getSchema();
        // The constraint may be null; checkConstraints then lets every row pass.
        constraint = session.findAlias(tDef.getAlias());
        // Checked before any clause is parsed, so no privilege is checked for a table whose file is
        // read-only (isDirty false).
        if (!table.isDirty()) {
            throw new ReadOnlyTableException(tableName);
        }

        SqlToken next = (SqlToken)tokens.next();

        // 82: cláusula SET
        if (next.getCode() == 82) {
            assignments = new ArrayList();
            parseSetClause((ArrayList)tokens.next());
            // The WHERE clause is optional after SET, so next becomes null when no token follows.
            if (tokens.hasNext()) {
                next = (SqlToken)tokens.next();
            } else {
                next = null;
            }
        }

        if (next == null) {
            // With no WHERE clause, whereValues stays null, so execute builds no key and scans the
            // whole primary index from its first entry.
            indexId = tDef.getPrimaryIndex().getColumns().getKeyId();
        } else {
            // 100: cláusula WHERE
            assert(next.getCode() == 100);
            parseWhereClause((ArrayList)tokens.next());
            assert(!tokens.hasNext());
        }
    }
    /**
     * The session user's U privilege is checked on every assigned column before its assignment is
     * built. A repeated column yields two assignments, applied in order to the same new record.
     */
    private void parseSetClause(ArrayList assignments) {
        DatabaseSession session = connection();
        TableDef tDef = table.getSchema();
        String user      = session.getUserName();
        String schemaRef = tDef.getCreator();
        String tableRef  = tDef.getAlias();

        Iterator i = assignments.iterator();

        while (i.hasNext()) {
            ArrayList assignment = (ArrayList)i.next();
            Iterator j = assignment.iterator();
            // The first element of an assignment is the column token and the second is the
            // expression element list handed to SelectItem.
            String colName = ((SqlToken)j.next()).toString();
            session.addRoutineGrant(user,
                                "U",
                                schemaRef,
                                tableRef,
                                colName );
            this.assignments.add(new ColumnAssignment(tDef,colName,(ArrayList)j.next()));
            assert(!j.hasNext());
        }
    }
    /**
     * Only conjunctions of column equalities are accepted. Each equality arrives as column, value,
     * '=' tokens, and AND tokens are skipped wherever they appear.
     */
    private void parseWhereClause(ArrayList exprComponents) {
        TableDef tDef = table.getSchema();
        Iterator i = exprComponents.iterator();

        whereValues = new HashMap();
        // setValues is only created here; execute fills it with the resolved WHERE values.
        setValues = new HashMap();

        while (i.hasNext()) {
            SqlToken tok = (SqlToken)i.next();
            switch (tok.getCode()) {
            case 4:     // AND
                break;
            case 59:    // nombre de columna
                String colName = tok.toString();
                tok   = (SqlToken)i.next();
                // put returns the earlier token when a column repeats, so 'a = 1 AND a = 2' is
                // rejected.
                if (whereValues.put(colName,tok) != null) {
                    throw new StatementException("Expresión de la cláusula " +
                                                 "WHERE no soportada.");
                }
                tok   = (SqlToken)i.next();
                if (!tok.toString().equals("=")) {
                    throw new StatementException("Expresión de la cláusula " +
                                                 "WHERE no soportada.");
                }
                break;
            default:
                throw new StatementException("Expresión de la cláusula " +
                                             "WHERE no soportada.");
            }
        }
        // A list holding only AND tokens, or nothing at all, leaves the map empty and is rejected.
        if (whereValues.isEmpty()) {
            throw new StatementException("Expresión de la cláusula " +
                                         "WHERE no soportada.");
        }
        // The WHERE columns must form the leading columns of some index; -1 means none qualifies,
        // and the update is refused.
        indexId = tDef.findPrefixIndex(whereValues.keySet());
        if (indexId == -1) {
            throw new StatementException("No puedo actualizar sin índice");
        }
    }
    @Override
    public Object execute(DataReader rSrc, DataWriter rDst)
                                                    throws java.io.IOException {

        // Récords involucrados, por su orden, en los bloqueos previos
        // en la actualización del récord.
        LockHandle        rowLock;
        ArrayList         refsOut;
        ArrayList         refsIn;
        ArrayList         upLocks;
        ArrayList         upLocked;

        if (table.isClosed()) {
            throw new ClosedStatementException();
        }

        DatabaseSession session   = connection();
        TableDef        tDef      = table.getSchema();
        boolean         temporary = tDef.isTemporary();
        boolean         exclusive = session.isExclusive();
        boolean         tempScope = session.inTempScope();
        // Temporary tables, exclusive sessions and temp scopes take no row locks and skip the
        // flush before the scan.
        boolean         noLock    = temporary || exclusive || tempScope;

        if (!noLock) {
            session.flushPending();
        }

        int               rowcount = 0;
        KeyRecord         where   = null;
        int               nMatch  = 0;
        // The cursor walks the chosen index. Comparing iDef and kDef by identity tells whether
        // that index is the primary key.
        DirectedCursor    iCursor = table.newIndexCursor(indexId);
        KeyDefinition     iDef    = tDef.getKey(indexId);
        KeyDefinition     kDef    =
                                  tDef.getPrimaryIndex().getColumns();

        if (whereValues != null) {
            Iterator i = whereValues.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry  e = (Map.Entry)i.next();
                // Tokens are resolved with get on every execute rather than at parse time. The
                // keys never change, so each call overwrites the same setValues entries.
                setValues.put(e.getKey(),((SqlToken)e.getValue()).get());
            }
            // nMatch is the number of WHERE columns. For WHERE a=1 AND b=2 on an index (a,b,c),
            // nMatch is 2, and an entry matches when its first two columns are 1 and 2.
            nMatch = setValues.size();
            where  = new KeyRecord(iDef,setValues);
        }
        rowLock  = null;
        refsIn   = null;
        refsOut  = null;
        upLocked = null;
        upLocks  = null;
        if (where == null) {
            iCursor.moveFirst();
        } else {
            iCursor.seekNeighbor(where,true);
            // With no SET clause and a primary-key lookup that finds no entry, a lock on the
            // missing key goes to the undo list unless noLock, and the count is 0.
            if (assignments == null &&
                iDef == kDef && !iCursor.isPositioned()) {
                if (!noLock) {
                    session.pushUndo(table.lockRow(true,where));
                }
                return 0;
            }
        }
        for (; iCursor.isPositioned(); iCursor.moveNext()) {
            KeyRecord currKey  = iCursor.getCurrent();
            KeyRecord primKey  = null;
            try {
                // The first entry whose leading nMatch columns differ from where ends the scan.
                // The finally block still releases that row's locks.
                if (!currKey.sameKeyPrefix(where,nMatch)) {
                    return rowcount;
                }
                // On the primary index the entry already is the primary key, so the row is locked
                // before it is read.
                if (iDef == kDef) {
                    primKey = currKey;
                    if (!noLock) {
                        assert(rowLock == null);
                        rowLock = table.lockRow(true,primKey);
                    }
                }
                Record curr_rec = table.getRowByKey(currKey);
                if (curr_rec == null) {
                    // A key with no row is skipped; continue still runs finally, which releases
                    // the lock taken just above.
                    continue;
                }
                if (primKey == null) {
                    // From a secondary index, the primary key is built from the record number and
                    // the row, locked, and the row is read again under that lock. A row gone by
                    // then is skipped.
                    primKey = new KeyRecord(kDef,currKey.getRecNo(),
                                                 curr_rec);
                    if (!noLock) {
                        assert(rowLock == null);
                        rowLock = table.lockRow(true,primKey);
                    }
                    curr_rec = table.getRowByKey(primKey);
                    if (curr_rec == null) {
                        continue;
                    }
                }
                // With no SET clause, rows are only counted. With locking, each row must pass the
                // constraint and its lock is kept through the undo list.
                if (assignments == null) {
                    if (temporary || exclusive) {
                        rowcount++;
                        continue;
                    }
                    checkConstraints(curr_rec);
                    if (rowLock != null) {
                        session.pushUndo(rowLock);
                        rowLock = null;
                    }
                    rowcount++;
                    continue;
                }
                Record new_rec  = new Record(curr_rec);
                Iterator a = assignments.iterator();
                // Every expression is evaluated against curr_rec and written to the copy, so SET a
                // = b, b = a swaps the two values.
                while (a.hasNext()) {
                    ((ColumnAssignment)a.next()).apply(curr_rec,new_rec);
                }
                // Outside temporary tables, a key change is refused while another row references
                // the current primary key.
                if (!temporary &&
                     !curr_rec.matchesKey(new_rec) &&
                       session.hasReferencingRow(tDef,primKey)) {
                    throw new MessageException("No se puede cambiar la " +
                       "clave del registro. Está utilizándose.");
                }
                // Temporary and exclusive updates write directly. Temporary tables also skip the
                // reference check.
                if (temporary || exclusive) {
                    if (!temporary) {
                        session.checkReferencedWith(new_rec,curr_rec);
                    }
                    table.updateRow(primKey.getRecNo(),curr_rec,new_rec);
                    rowcount++;
                    continue;
                }
                // The alias constraint must accept both the old and the new row.
                checkConstraints(curr_rec);
                checkConstraints(new_rec);
                if (tempScope) {
                    session.checkReferencedWith(new_rec,curr_rec);
                } else {
                    // Referenced rows and unique-key rows are locked in both directions, old
                    // against new and new against old.
                    refsOut  = session.lockReferencedWith(curr_rec,
                                                          new_rec);
                    refsIn   = session.lockReferencedWith(new_rec,
                                                          curr_rec);
                    upLocks  = session.lockUniqueRows(curr_rec,
                                                      new_rec);
                    upLocked = session.lockUniqueRows(new_rec,
                                                      curr_rec);
                }
                session.updateRow(table,primKey.getRecNo(),
                                             curr_rec,new_rec);
                // On success the row lock, upLocks and refsOut move to undo and are nulled so
                // finally keeps them. refsIn and upLocked are released in finally.
                if (!tempScope) {
                    session.pushUndo(rowLock);
                    rowLock = null;
                    session.pushUndoAll(upLocks);
                    upLocks = null;
                    session.pushUndoAll(refsOut);
                    refsOut = null;
                }
                rowcount++;
            } catch (DbException dbX) {
                // The error is rewrapped with the table name and primary key values as detail.
                throw buildError(dbX,tDef,primKey);
            } finally {
                // The finally block runs for each row, including after continue and return, so no
                // per-row lock outlives its iteration unless it was moved to undo.
                if (rowLock != null) {
                    rowLock.release();
                    rowLock = null;
                }
                if (refsOut != null) {
                    LockGroup.releaseAll(refsOut);
                    refsOut = null;
                }
                if (refsIn != null) {
                    LockGroup.releaseAll(refsIn);
                    refsIn = null;
                }
                if (upLocks != null) {
                    LockGroup.releaseAll(upLocks);
                    upLocks = null;
                }
                if (upLocked != null) {
                    LockGroup.releaseAll(upLocked);
                    upLocked = null;
                }
            }
        }
        return rowcount;
    }
    /**
     * A null constraint restricts nothing. A row it does not match raises AccessDeniedException
     * naming the user, the UPDATE action and the constraint's schema and object.
     */
    private void checkConstraints(Record currRec) {
        if (constraint != null) {
            if (!constraint.matches(currRec)) {
                throw new AccessDeniedException(
                        connection().getUserName(),
                        "UPDATE",
                        constraint.getSchemaName(),
                        constraint.getObjectName()
                );
            }
        }
    }
    private DbException buildError(DbException dbX, TableDef t, KeyRecord k) {
        StringBuilder errInfo = new StringBuilder();
        // For table t and key (5, x) the detail reads 'UPDATE t: 5, x'; a null key leaves just
        // 'UPDATE t'.
        errInfo.append("UPDATE " + t.getName());
        if (k != null) {
            errInfo.append(": " + k.getValue(0));
            for (int i=1;i<k.getLayout().columnCount();i++) {
                errInfo.append(", " + k.getValue(i));
            }
        }
        dbX = new DbException(dbX);
        dbX.setDetail(errInfo.toString());
        return dbX;
    }
    private TableWriter                table;
    private IndexDef                   constraint;
    /**
     * Column to WHERE token; null when the statement has no WHERE clause.
     */
    private HashMap                    whereValues;
    private HashMap                    setValues;
    /**
     * Null when the statement has no SET clause.
     */
    private ArrayList                  assignments;
    /**
     * The primary key's index without a WHERE clause, otherwise the prefix index found for the
     * WHERE columns.
     */
    private int                        indexId;
}
