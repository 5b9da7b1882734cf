/*
 * Exports the trial balance row by row through plain JDBC. The constructor runs the
 * INF_BALANCE_COMPROBACION call with the account range, level and dates, and then writes the
 * header row. Each nextRow advances the result set and writes the code, name, period debit, credit
 * and balance, plus the fiscal-year figures when EJERCICIO is set. Header and data therefore have
 * the same number of columns.
 */
package app.ui;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class TrialBalanceExport extends RowSource {

    private boolean showFiscalYear;
    private PreparedStatement statement;
    private ResultSet results;
    final CheckBalanceReport report;

    TrialBalanceExport(CheckBalanceReport module, PrintContext sink, Connection cn, Row params) throws IOException, SQLException {
        super(sink);
        this.report = module;
        showFiscalYear = params.getBooleanByName("EJERCICIO");
        int param = 1;
        String sql = "CALL INF_BALANCE_COMPROBACION (?,?,?,?,?)";
        statement = cn.prepareStatement(sql);
        statement.setObject(param++, params.getValueByName("DESDE"));
        statement.setObject(param++, params.getValueByName("HASTA"));
        statement.setObject(param++, params.getValueByName("NIVEL"));
        statement.setObject(param++, params.getValueByName("FECHAINI"));
        statement.setObject(param++, params.getValueByName("FECHAFIN"));
        results = statement.executeQuery();
        addCell("Cuenta");
        addCell("Título");
        addCell("Debe Periodo");
        addCell("Haber Periodo");
        addCell("Saldo Periodo");
        if (showFiscalYear) {
            addCell("Debe Ejercicio");
            addCell("Haber Ejercicio");
            addCell("Saldo Ejercicio");
        }
        endRow();
    }

    @Override
    public boolean nextRow() throws IOException, SQLException {

        // Once no record remains, the statement is closed, which under JDBC also closes its result
        // set, and false ends the export.
        if (!results.next()) {
            statement.close();
            return false;
        }

        BigDecimal dp = results.getBigDecimal("DEBE");
        BigDecimal hp = results.getBigDecimal("HABER");
        BigDecimal de = results.getBigDecimal("DEBETOT");
        BigDecimal he = results.getBigDecimal("HABERTOT");

        addCell(results.getString("CODIGO"));
        addCell(results.getString("NOMBRE"));
        addCell(dp);
        addCell(hp);
        // Balance is debit minus credit: debit 150.00 and credit 40.00 export 110.00.
        addCell(dp.subtract(hp));

        if (showFiscalYear) {
            addCell(de);
            addCell(he);
            addCell(de.subtract(he));
        }

        endRow();
        return true;
    }
}
