/*
 * Lists the descriptions of every table in the session. The basic form gives one basic description
 * per table, and the full form gives full descriptions followed by the synonyms and related names
 * of each table, all produced for the "DBA" user.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Factoría de comandos que listan las tablas de la base de datos.
 *
 */
public class ListTablesFactory {
    public static BaseCursor listTables(DatabaseSession connection, boolean keepResults, Iterator iter) {
        boolean standard = false;
        SqlToken token = (SqlToken) iter.next();
        // Code 78 selects the basic listing and code 79 the full one; any other token, or any
        // extra token, is rejected.
        if (token.getCode() == 78)
            standard = false;
        else if (token.getCode() == 79)
            standard = true;
        else
            throw new StatementException();
        if (iter.hasNext())
            throw new StatementException();

        ArrayList results = new ArrayList();
        ArrayList list = connection.getTableNames();
        Iterator names = list.iterator();
        while (names.hasNext()) {
            TableDef tableDef = connection.findDefinition((String) names.next());
            String description;
            if (standard) {
                description = tableDef.describeFull("DBA"); // full
            } else {
                description = tableDef.describeBasic("DBA"); // points out
                                                             // the basic
                                                             // structure
            }
            results.add(description);
        }
        // Include synonyms if the list is not basic
        if (standard) {
            // A second pass over the same names, so the output holds all descriptions first, then
            // every table's synonym and related names.
            names = list.iterator();
            while (names.hasNext()) {
                TableDef tableDef = connection.findDefinition((String) names.next());
                String description = tableDef.getSynonymFor("DBA");
                // A null result means the table has no synonym and adds nothing.
                if (description != null)
                    results.add(description);
                results.addAll(tableDef.getRelatedNames("DBA"));
            }
        }
        String banner = "SQL";
        return new StringListRequest(keepResults, banner, results);
    }
}
