/*
 * Handles a DESCRIBE of one table and returns a single-string result holding the table's basic
 * description, produced for the "DBA" user.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Factoría de comandos DESCRIBE, que permite obtener información acerca de una tabla.
 *
 */
public class DescribeTableFactory {

    /**
     * The first token must have code 78. The table name is the token's text when its code is 59,
     * and otherwise its value. Any token after the name is rejected.
     */
    public static BaseCursor describeTable(DatabaseSession connection, boolean keepResults, Iterator iter) {
        SqlToken token = (SqlToken) iter.next();
        if (token.getCode() != 78)
            throw new StatementException();
        token = (SqlToken) iter.next();
        String tableName;
        if (token.getCode() == 59)
            tableName = token.toString();
        else
            tableName = (String) token.get();
        if (iter.hasNext())
            throw new StatementException();
        TableDef tableDef = connection.findDefinition(tableName);
        ArrayList result = new ArrayList(1);
        result.add(tableDef.describeBasic("DBA"));
        return new StringListRequest(keepResults, "SQL", result);
    }
}
