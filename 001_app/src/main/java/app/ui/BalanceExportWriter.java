/*
 * Writes the official balance report as rows for export. The constructor works out which optional
 * columns to show from the exercise year and the CONSOLIDAR, ANTERIORES and DESGLOSE parameters,
 * runs the report query through the owning module and writes the header row. Each nextRow call
 * then turns the current query record into one output row and advances the cursor. The same flags
 * decide both the header and the data cells, so the two stay aligned.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class BalanceExportWriter extends RowSource {

    private SQLQuery rows;
    private boolean showAccount;
    private boolean showPrevYear;
    private boolean showPrevTwoYears;
    final OfficialBalancesReport module;

    BalanceExportWriter(OfficialBalancesReport module, PrintContext sink, Connection cn, Row params) throws IOException {
        super(sink);
        this.module = module;
        Integer year = module.params.getExercise();
        boolean consolidate = params.getBooleanByName("CONSOLIDAR");
        boolean previous = params.getBooleanByName("ANTERIORES");
        // Comparative columns need ANTERIORES set and CONSOLIDAR clear. Year 2009 then adds one
        // earlier year, and 2010 or later adds two: year 2011 shows 2011, 2010 and 2009.
        showPrevYear = year.intValue() >= 2009 && !consolidate && previous;
        showPrevTwoYears = year.intValue() >= 2010 && !consolidate && previous;
        showAccount = !params.isNullByName("DESGLOSE");
        rows = module.runQuery(cn, params);
        addCell("Epígrafe");
        if (showAccount) {
            addCell("Cuenta");
        }
        addCell("Nombre");
        addCell("Ejercicio " + year);
        if (showPrevYear) {
            addCell("Ejercicio " + (year.intValue() - 1));
        }
        if (showPrevTwoYears) {
            addCell("Ejercicio " + (year.intValue() - 2));
        }
        endRow();
    }

    @Override
    public boolean nextRow() throws IOException {
        if (!rows.hasNext()) {
            return false;
        }
        String kind = rows.getString("TIPO");
        // Type G records are group headings. A non-null NOMBRE is written alone on its own row
        // after a break, and a null name adds only the closing endRow below.
        if ("G".equals(kind)) {
            String groupName = rows.getString("NOMBRE");
            if (groupName != null) {
                endRow();
                addBlankRow();
                if (showAccount) {
                    addBlankRow();
                }
                addCell(groupName);
                endRow();
            }
        } else {
            // With the account column shown, X records put their code after an addBlankRow call,
            // so it falls under 'Cuenta'. Other records put it before one, so it falls under
            // 'Epígrafe'.
            if (showAccount && "X".equals(kind)) {
                addBlankRow();
            }
            addCell(rows.get("CODIGO"));
            if (showAccount && !"X".equals(kind)) {
                addBlankRow();
            }
            addCell(rows.get("NOMBRE"));
            addCell(rows.get("SALDO"));
            if (showPrevYear) {
                addCell(rows.get("SALDO1"));
            }
            if (showPrevTwoYears) {
                addCell(rows.get("SALDO2"));
            }
        }
        endRow();
        // The cursor moves only after the row is written, so each call reads the record left
        // current by the previous one.
        rows.next();
        return true;
    }
}
