/*
 * Defines the collections balance report: the constructor opens BalanceParamForm on itself,
 * createPage builds an InvoiceBalancePage for each print area, and that page calls runQuery to
 * fetch its rows.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

public class InvoiceBalanceReport extends ReportBase {

    AccountingParams company;

    public InvoiceBalanceReport(Application mainFrame, AccountingParams company) {
        super(mainFrame, "Cobros - Comprobación de Saldos de Cuentas");
        this.company = company;
        new BalanceParamForm(this);
    }

    @Override
    public PageSource createPage(Rectangle r, Connection conn, Row params) {
        return new InvoiceBalancePage(this, r, conn, params);
    }

    final SQLQuery runQuery(Connection conn, Row params) {
        // The four placeholders are filled in order from the CLIENTE, PENDIENTES, IMPAGADOS and
        // REMESAS bindings, and the query is run before it is returned so callers can read rows at
        // once.
        String queryString = "CALL INF_SALDOS_CTAS_COBROS (?,?,?,?)";
        SQLQuery query = new SQLQuery(conn, queryString);
        int param = 1;
        query.set(param++, params.getValueByName("CLIENTE"));
        query.set(param++, params.getValueByName("PENDIENTES"));
        query.set(param++, params.getValueByName("IMPAGADOS"));
        query.set(param++, params.getValueByName("REMESAS"));
        query.run();
        return query;
    }
}
