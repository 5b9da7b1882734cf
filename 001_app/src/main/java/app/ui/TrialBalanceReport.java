/*
 * Defines the report titled 'Balance de Sumas y Saldos' and creates a ConsolidationDialog on it.
 * Its factories return TrialBalancePage for printed pages, ReportPage built from TITULO, FECHAINF,
 * PAGINI and MARGENIZQ, and TrialBalanceRows for export. The page and export sources also receive
 * the connection and the parameter row.
 */
package app.ui;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

public class TrialBalanceReport extends ReportBase {

    AccountingParams module;

    public TrialBalanceReport(Application owner, AccountingParams module) {
        super(owner, "Balance de Sumas y Saldos");
        this.module = module;
        new ConsolidationDialog(this);
    }

    @Override
    public PageSource createPage(Rectangle size, Connection cn, Row params) {
        return new TrialBalancePage(this, size, cn, params);
    }

    @Override
    public PageSource createTextPage(Rectangle size, Connection cn, Row params) {
        return new ReportPage(this, size, params.getStringByName("TITULO"), params.getDate("FECHAINF"), params.getIntByName("PAGINI"), params.getIntByName("MARGENIZQ"));
    }

    @Override
    public RowSource createExport(PrintContext sink, Connection cn, Row params) throws IOException, SQLException {
        return new TrialBalanceRows(this, sink, cn, params);
    }
}
