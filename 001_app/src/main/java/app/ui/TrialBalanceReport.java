package app.ui;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Print, text and export are each rebuilt per request from the same dialog Record.
 */
public class TrialBalanceReport extends ListBase {

    DataModel module;

    public TrialBalanceReport(Application owner, DataModel module) {
        super(owner, "Balance de Sumas y Saldos");
        this.module = module;
        // The dialog is created for its registration with this report. No reference is kept.
        new ConsolidationDialog(this);
    }

    @Override
    public PageBase createPage(Rectangle size, Connection cn, Record params) {
        return new TrialBalancePage(this, size, cn, params);
    }

    @Override
    public PageBase createTextPage(Rectangle size, Connection cn, Record params) {
        // Key names must match the columns registered by the dialog.
        return new ReportPage(this, size, params.getStringByName("TITULO"), params.getDate("FECHAINF"), params.getIntByName("PAGINI"), params.getIntByName("MARGENIZQ"));
    }

    @Override
    public ReportPageBase createExport(PrintContext sink, Connection cn, Record params) throws IOException, SQLException {
        return new TrialBalanceRows(this, sink, cn, params);
    }
}
