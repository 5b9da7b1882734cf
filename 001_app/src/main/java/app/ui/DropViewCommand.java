/*
 * Drops views from SYS.VIEWS and removes their aliases from the session. dropView removes one view
 * named by the DBA. dropViewsOf removes every view defined over a given table.
 */
package app.ui;

import java.io.IOException;
import java.util.Iterator;

/**
 * Ejecución de comandos DROP VIEW.
 */
public class DropViewCommand {
    public DropViewCommand() {
    }

    public static void dropView(DatabaseSession connection, Iterator iter) throws IOException {

        if (!connection.getUserName().equals("DBA"))
            throw new AccessDeniedException();
        SqlToken token = (SqlToken) iter.next();
        assert token.getCode() == 59;
        assert !iter.hasNext();

        String creator = "DBA";
        String viewName = token.toString(); // nombre de la vista, puede incluir el usuario
        // The name is split at the first dot only if that dot is not the first character; without
        // a split, the creator stays DBA. Example: SALES.V1 gives creator SALES and view V1.
        int pos = viewName.indexOf('.');
        if (pos > 0) { // si se suministró el nombre del usuario
            creator = viewName.substring(0, pos);
            viewName = viewName.substring(pos + 1);
        }
        TableWriter views = connection.openTable("SYS.VIEWS");
        TableDef viewDef = views.getSchema();
        KeyRecord pk = new KeyRecord(viewDef.getPrimaryIndex().getColumns());
        pk.setValue(0, creator);
        pk.setValue(1, viewName);
        Record record = views.getRowByKey(pk);
        if (record == null)
            throw new DbException("No existe la vista " + creator + "." + viewName);
        // The catalog row goes first; the alias is removed only once the view is known to exist.
        views.delete(record);
        connection.removeAlias(creator, viewName);
    }

    /**
     * Walks the CREATOR,TBNAME index of SYS.VIEWS from the table's creator and alias. For each
     * matching view it deletes the row and removes the alias named by the row's first two values.
     */
    public static void dropViewsOf(DatabaseSession connection, TableDef tableDef) throws IOException {

        String user = tableDef.getCreator();
        String tableName = tableDef.getAlias();
        TableWriter views = connection.openTable("SYS.VIEWS");
        TableDef viewDef = views.getSchema();
        DirectedCursor rows = views.newIndexCursor(viewDef.findIndex("CREATOR,TBNAME"));
        KeyRecord pk = rows.createKey();
        pk.setValue(0, user);
        pk.setValue(1, tableName);
        rows.seekNeighbor(pk, true);

        while (rows.isPositioned()) {
            KeyRecord key = rows.getCurrent();
            if (!key.getValue(0).equals(user) || !key.getValue(1).equals(tableName))
                break;
            Record record = views.getRowByKey(key);
            views.delete(record);
            rows.moveNext();
            String creator = (String) record.getValue(0);
            String name = (String) record.getValue(1);
            connection.removeAlias(creator, name);
        }
    }
}
