/*
 * Records a view over one base table in SYS.VIEWS and registers it with the session as an alias,
 * restricted to the DBA user. The token stream gives the view name, a column list, the base table
 * and an optional condition. The condition is compiled against the base table and must have the
 * BIT result type. Named columns are checked against the base table and joined with commas, while
 * a lone '*' stores a null column list.
 */
package app.ui;

import java.io.IOException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

public class ViewCreator {

    public static void createView(DatabaseSession session, Iterator tokens)
            throws IOException {

        if (!session.getUserName().equals("DBA")) {
            throw new AccessDeniedException();
        }

        SqlToken token = (SqlToken)tokens.next(); // NAME.
        assert token.getCode() == 59;

        String alias_name = token.toString();

        token = (SqlToken)tokens.next();
        assert token.getCode() == 80;

        XArray view_columns = (XArray)tokens.next();
        assert view_columns.size() > 0;

        token = (SqlToken)tokens.next();
        assert token.getCode() == 36;

        token = (SqlToken)tokens.next(); // NAME.
        assert token.getCode() == 59;

        TableDef base = session.getTableDefinition(token.toString());
        String base_owner = base.getCreator();
        String base_name  = base.getAlias();

        SelectItem condition = null;

        if (tokens.hasNext()) {
            token = (SqlToken)tokens.next();
            assert token.getCode() == 100;

            XArray where = (XArray)tokens.next();
            assert !tokens.hasNext();

            condition = new SelectItem(base, where);
            if (condition.getResultType().getSqlType() != Types.BIT) {
                throw new DbException
                        ("La condición de la vista debe ser booleana.");
            }
        }

        String columns = null;

        // For example, columns A and B give "A,B"; checkColumn runs on each name before it is
        // appended.
        if (view_columns.size() > 1 ||
                !view_columns.get(0).toString().equals("*")) {

            StringBuilder list = new StringBuilder();

            for (Object col_name : view_columns) {
                if (list.length() > 0) {
                    list.append(',');
                }
                String column = col_name.toString();
                base.checkColumn(column);
                list.append(column);
            }

            columns = list.toString();
        }

        // A view name with no dot, or with a dot at index 0, is owned by DBA; otherwise it splits
        // at the first dot, so SALES.V gives owner SALES and name V.
        String alias_owner = "DBA";

        int p = alias_name.indexOf('.');
        if (p > 0) {
            alias_owner = alias_name.substring(0, p);
            alias_name = alias_name.substring(p + 1);
        }

        TableWriter w = session.openTable("SYS.VIEWS");
        TableDef def = w.getSchema();

        Record r = new Record(def);

        r.assignValue(def.columnIndexOf("LOGIN"),      alias_owner);
        r.assignValue(def.columnIndexOf("NAME"),       alias_name);
        r.assignValue(def.columnIndexOf("CREATOR"),    base_owner);
        r.assignValue(def.columnIndexOf("TBNAME"),     base_name);
        r.assignValue(def.columnIndexOf("COLUMNS"),    columns);

        // CONDITION is set only when a condition was given; the same compiled condition object is
        // passed to addAlias.
        if (condition != null) {
            r.assignValue(def.columnIndexOf("CONDITION"), condition.toString());
        }

        w.insert(r);

        session.addAlias(alias_owner, alias_name, base_owner,
                base_name, columns, condition);
    }
}
