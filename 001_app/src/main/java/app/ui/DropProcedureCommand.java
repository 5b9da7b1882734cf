/*
 * Drops a stored procedure, for the DBA only, by deleting its row from SYS.PROCEDURES by primary
 * key and then removing it from the session.
 */
package app.ui;

import java.io.IOException;
import java.util.Iterator;

/**
 * Ejecución de comandos DROP PROCEDURE.
 */
public class DropProcedureCommand {
    public DropProcedureCommand() {
    }

    public static void dropProcedure(DatabaseSession connection, Iterator iter) throws IOException {

        if (!connection.getUserName().equals("DBA"))
            throw new AccessDeniedException();
        SqlToken token = (SqlToken) iter.next();
        if (token.getCode() != 59)
            throw new StatementException();
        String proceduresTableName = "SYS.PROCEDURES";
        String procedureName = token.toString();//nombre del procedimiento a borrar

        TableWriter procedures = connection.openTable(proceduresTableName);
        TableDef procedureDef = procedures.getSchema();

        // The primary key has the procedure name as its first value, so the lookup is a single
        // exact row.
        KeyRecord pk = new KeyRecord(procedureDef.getPrimaryIndex().getColumns());
        pk.setValue(0, procedureName);
        Record record = procedures.getRowByKey(pk);
        if (record == null)
            throw new DbException("No existe el procedimiento " + procedureName);
        // The catalog row is deleted first; a missing procedure throws before either the catalog
        // or the session changes.
        procedures.delete(record);

        connection.removeProcedure(procedureName);
    }
}
