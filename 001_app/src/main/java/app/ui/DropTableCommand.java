package app.ui;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

/**
 * Ejecución de comandos DROP TABLE.
 * @see #dropTable
 */
public class DropTableCommand {
    /**
     * Elimina una tabla de una base de datos.
     * @param connection conexión a la base de datos.
     * @param iter un iterador de tokens, conteniendo
     *            &lt;nombre-de-tabla&gt;.
     */
    public static void dropTable(DatabaseSession connection, Iterator iter) throws IOException {
        // These are only assertions. With assertions disabled, a wrong code or extra tokens pass
        // unchecked.
        SqlToken token = (SqlToken) iter.next();
        assert token.getCode() == 59;
        assert !iter.hasNext();

        String fullName = token.toString(); // nombre puede estar cualificado
        // A leading '#' marks a temporary table, which any user may drop. Other tables need DBA.
        boolean temporary = fullName.charAt(0) == '#';
        if (!temporary && !connection.getUserName().equals("DBA"))
            throw new AccessDeniedException();

        TableDef tableDef = connection.findDefinition(fullName);
        Set referencing = tableDef.getReferencingTables();
        // A reference from the table to itself is allowed. Example: {T} for table T passes, while
        // {T, U} or {U} is refused.
        if (referencing.size() > 0 && (referencing.size() > 1 || !referencing.contains(tableDef.getName())))
            throw new DbException("La tabla " + tableDef.getName() + " tiene tablas hijas");
        if (temporary)
            connection.dropTempTable(fullName);
        else
            connection.dropTable(fullName);
    }

    /**
     * Elimina de los catálogos las entradas relativas a los objetos
     * dependientes de una tabla que se va a eliminar.
     * With dependents false (ALTER and TRUNCATE write the table back) its views and grants stay.
     */
    public static void dropTableMetadata(DatabaseSession connection, TableDef tableDef, boolean dependents) throws IOException {
        // Removes catalog rows that describe the table itself, then dependent objects, then views
        // defined on it.
        String creator = tableDef.getCreator();
        String tableName = tableDef.getAlias();

        deleteCatalogRows(connection, "SYS.TABLES", "CREATOR,NAME", creator, tableName);

        deleteCatalogRows(connection, "SYS.COLUMNS", "CREATOR,TBNAME", creator, tableName);

        deleteTreeMetadata(connection, tableDef, dependents);

        if (dependents)
            DropViewCommand.dropViewsOf(connection, tableDef);
    }

    /**
     * Each of these catalogs must have an index named "CREATOR,TBNAME" whose first two columns are
     * creator and table name.
     */
    private static void deleteTreeMetadata(DatabaseSession connection, TableDef tableDef, boolean dependents) throws IOException { //quitar las tablas e indices que dependen de esta
        String indexName = "CREATOR,TBNAME";
        String creator = tableDef.getCreator();
        String tableName = tableDef.getAlias();
        deleteCatalogRows(connection, "SYS.TREES", indexName, creator, tableName);
        deleteCatalogRows(connection, "SYS.COLSTREES", indexName, creator, tableName);
        deleteCatalogRows(connection, "SYS.INDEXES", indexName, creator, tableName);
        deleteCatalogRows(connection, "SYS.FOREIGNKEYS", indexName, creator, tableName);
        if (!dependents)
            return;
        deleteCatalogRows(connection, "SYS.TABGRANTS", indexName, creator, tableName);
        deleteCatalogRows(connection, "SYS.COLGRANTS", indexName, creator, tableName);
        deleteCatalogRows(connection, "SYS.VIEWS", indexName, creator, tableName);
    }

    /**
     * Seeks the first key at or after (creator, tableName) and deletes rows until either leading
     * value differs.
     */
    private static void deleteCatalogRows(DatabaseSession connection, String tablesTableName, String indexName,
            String creator, String tableName) throws IOException {
        TableWriter tables = connection.openTable(tablesTableName);
        DirectedCursor rows = tables.newIndexCursor(tables.getSchema().findIndex(indexName));
        KeyRecord pk = rows.createKey();
        pk.setValue(0, creator);
        pk.setValue(1, tableName);
        rows.seekNeighbor(pk, true);
        while (rows.isPositioned()) {
            KeyRecord key = rows.getCurrent();
            if (!key.getValue(0).equals(creator) || !key.getValue(1).equals(tableName))
                break;
            tables.delete(tables.getRowByKey(key));
            rows.moveNext();
        }
    }
}
