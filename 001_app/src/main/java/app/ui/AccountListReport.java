/*
 * Entry point for the accounts listing. It stores the account code level, opens the parameter form
 * and creates AccountListPage objects to print. buildQuery turns the form parameters into a query
 * on CUENTAS. NIVEL filters and can sort, ALFABETICO sorts by name, and DESDE and HASTA bound the
 * code range.
 */
package app.ui;

import lib.util.TextUtil;
import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;

/**
 *  Accounts listing report
 */
public class AccountListReport extends ReportBase {
    
    /**
     * Digits in an account code. The form sizes its padded code fields from it, and the page uses
     * it to format the Código column.
     */
    int level;

    public AccountListReport(Application frame) {
        this(frame, null);
    }

    public AccountListReport(Application frame, AccountingParams params) {
        super(frame, "Listado de Cuentas");
        // With no accounting parameters the level defaults to 4. It must be set before the form is
        // created, because the form reads it.
        level = params == null ? 4 : params.getMovementLevel();
        new AccountListForm(this);
    }

    @Override
    public PageSource createPage(Rectangle area, Connection conn, Row params) {
        return new AccountListPage(this, area, conn, params);
    }

    final SQLQuery buildQuery (Connection conn, Row params) {
        StringBuilder sql = new StringBuilder("SELECT CODIGO,NOMBRE FROM CUENTAS");
        ArrayList order = new ArrayList(5), condition = new ArrayList(5);
        ArrayList values = new ArrayList(3);
        // True when at least one range end is given.
        boolean byRange = 
            !(params.isNullByName("DESDE") && params.isNullByName("HASTA"));

        // With both alphabetical order and a range, the level goes into WHERE. Otherwise NIVEL
        // becomes the first sort key and a condition. In either case its value is the first bound
        // parameter.
        if (!params.isNullByName("NIVEL")) {
            if (params.getBooleanByName("ALFABETICO") && byRange)
                sql.append(" WHERE NIVEL=?");
            else {
                order.add("NIVEL");
                condition.add("NIVEL=?");
            }
            values.add(params.getValueByName("NIVEL"));
        }
        // CODIGO is always added last, so order is never empty and codes break any ties in the
        // name or level order.
        if (params.getBooleanByName("ALFABETICO"))
            order.add("NOMBRE");
        order.add("CODIGO");
        // Both ends are strict (> and <), so the DESDE and HASTA codes are not listed. Values are
        // queued in NIVEL, DESDE, HASTA order, the same order as their placeholders.
        if (byRange) {
            if (!params.isNullByName("DESDE")) {
                condition.add("CODIGO>?");
                values.add(params.getValueByName("DESDE"));
            }
            if (!params.isNullByName("HASTA")) {
                condition.add("CODIGO<?");
                values.add(params.getValueByName("HASTA"));
            }
        }
        // Example: NIVEL 3 and DESDE 100 with no alphabetical order gives ORDER BY NIVEL and
        // CODIGO, plus INDEX NIVEL=? and CODIGO>?, bound to 3 and 100.
        if (order.size() > 0) {
            sql.append(" ORDER BY "+lib.util.TextUtil.joinCsv(order));
            if (condition.size() > 0)
                sql.append(" INDEX "+lib.util.TextUtil.joinCsv(condition));
        }
        SQLQuery query = new SQLQuery(conn, sql.toString());
        // Parameter positions start at 1, so value i binds placeholder i+1.
        for (int i = 0; i < values.size(); i++)
            query.set(i + 1, values.get(i));
        // The query runs before it is returned, so AccountListPage can read rows at once.
        query.run();
        return query;
    }
}
