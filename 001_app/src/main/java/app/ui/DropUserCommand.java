/*
 * Drops a user, which only the DBA may do, and never the DBA user itself. While holding a lock on
 * the user's SYS.USERS row, it checks that no table is created by the user and that no user has it
 * as group. Only then does it delete the user row, remove every grant row led by that name from
 * both grant catalogs, and clear the session's grant cache.
 */
package app.ui;

import java.io.IOException;
import java.util.Iterator;

/**
 * Ejecución de comandos DROP USER.
 */
public class DropUserCommand {
    public DropUserCommand() {
    }

    public static void dropUser(DatabaseSession conn, Iterator iter) throws IOException {
        if (!conn.getUserName().equals("DBA"))
            throw new AccessDeniedException();
        SqlToken token = (SqlToken) iter.next();
        if (token.getCode() != 59)
            throw new StatementException();
        if (iter.hasNext())
            throw new StatementException();
        String userName = token.toString();
        // The DBA account cannot be dropped, even by itself.
        if (userName.equals("DBA"))
            throw new AccessDeniedException();

        TableWriter users = conn.openTable("SYS.USERS");
        TableDef userDef = users.getSchema();
        KeyDefinition key = userDef.getPrimaryIndex().getColumns();
        KeyRecord one = new KeyRecord(key);
        one.setValue(0, userName);
        one.cacheHashCode();
        // The row lock is held through the reference checks and all deletes, and it is released in
        // finally on success or failure.
        LockHandle lock = users.lockRow(true, one);
        try {
            // Any table created by the user, or any user whose group is this user, stops the drop
            // before anything is deleted.
            checkUserReferences(conn, "SYS.TABLES", "CREATOR", userName);
            checkUserReferences(conn, "SYS.USERS", "USERGROUP", userName);
            Record delete = users.getRowByKey(one);
            if (delete == null)
                throw new DbException("No existe el usuario '" + userName + "'");
            users.delete(delete);
            deleteUserRows(conn, "SYS.TABGRANTS", userName);
            deleteUserRows(conn, "SYS.COLGRANTS", userName);
            // Cleared only after all grant rows are gone, so cached grants are not used for the
            // dropped user.
            conn.clearGrantCache();
        } finally {
            lock.release();
        }
    }

    /**
     * Seeks the named index to the user name and compares only the entry the cursor lands on. If
     * its leading value equals the user, at least one row references the user and the drop is
     * refused.
     */
    private static void checkUserReferences(DatabaseSession connection, String tableName, String indexName,
            String userName) {
        TableWriter table = connection.openTable(tableName);
        TableDef tableDef = table.getSchema();
        DirectedCursor refs = table.newIndexCursor(tableDef.findIndex(indexName));
        KeyRecord pk = refs.createKey();
        pk.setValue(0, userName);
        refs.seekNeighbor(pk, true);
        if (refs.isPositioned() && refs.getCurrent().getValue(0).equals(userName))
            throw new StatementException("Hay al menos una referencia al usuario '" + userName + "' en la tabla '"
                    + tableName + "'");
    }

    /**
     * Deletes every row of the table whose first primary key column equals the user. Rows sharing
     * that leading value are contiguous, so the scan stops at the first different one.
     */
    private static void deleteUserRows(DatabaseSession connection, String tableName, String userName)
            throws IOException {
        TableWriter table = connection.openTable(tableName);
        DirectedCursor rows = table.newPrimaryCursor();
        KeyRecord pk = rows.createKey();
        pk.setValue(0, userName);
        rows.seekNeighbor(pk, true);
        while (rows.isPositioned()) {
            KeyRecord key = rows.getCurrent();
            if (!key.getValue(0).equals(userName))
                break;
            table.delete(table.getRowByKey(key));
            rows.moveNext();
        }
    }
}
