/*
 * Defines the report titled 'Balance de Comprobación' and creates TrialBalanceParamsPanel for it,
 * whose bound keys feed the three factories. SumsAndBalancesPage provides the printed detail,
 * ReportPage is built from TITULO, FECHAINF, PAGINI and MARGENIZQ, and TrialBalanceExport provides
 * row export.
 */
package app.ui;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

public class CheckBalanceReport extends ReportBase {

    /**
     * Provides the movement level, date checks and defaults used by the page, the export and the
     * panel.
     */
    AccountingParams module;

    public CheckBalanceReport(Application owner, AccountingParams module) {
        super(owner, "Balance de Comprobación");
        this.module = module;
        new TrialBalanceParamsPanel(this);
    }

    @Override
    public PageSource createPage(Rectangle size, Connection cn, Row params) {
        return new SumsAndBalancesPage(this, size, cn, params);
    }

    @Override
    public PageSource createTextPage(Rectangle size, Connection cn, Row params) {
        return new ReportPage(this, size, params.getStringByName("TITULO"), params.getDate("FECHAINF"), params.getIntByName("PAGINI"), params.getIntByName("MARGENIZQ"));
    }

    @Override
    public RowSource createExport(PrintContext sink, Connection cn, Row params) throws IOException, SQLException {
        return new TrialBalanceExport(this, sink, cn, params);
    }
}
