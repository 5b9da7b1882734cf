/*
 * Defines the payments balance report: the constructor opens a ContactSearchPanel on itself,
 * createPage builds a BalanceSummaryPage for each print area, and runQuery calls a stored
 * procedure with four positional parameters.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

public class PaymentBalanceReport extends ReportBase {

    AccountingParams company;

    public PaymentBalanceReport(Application mainFrame, AccountingParams company) {
        super(mainFrame, "Pagos - Comprobación de Saldos de Cuentas");
        this.company = company;
        new ContactSearchPanel(this);
    }

    @Override
    public PageSource createPage(Rectangle r, Connection conn, Row params) {
        return new BalanceSummaryPage(this, r, conn, params);
    }

    final SQLQuery runQuery(Connection conn, Row params) {
        // Parameters 1 to 4 come from the CONTIP, CONCOD, PENDIENTES and EMITIDOS bindings in that
        // order, and the query is run before it is returned.
        String queryString = "CALL INF_SALDOS_CTAS_PAGOS (?,?,?,?)";
        SQLQuery query = new SQLQuery(conn, queryString);
        int param = 1;
        query.set(param++, params.getValueByName("CONTIP"));
        query.set(param++, params.getValueByName("CONCOD"));
        query.set(param++, params.getValueByName("PENDIENTES"));
        query.set(param++, params.getValueByName("EMITIDOS"));
        query.run();
        return query;
    }
}
