/*
 * Prints a balance definition from the rows of the stored procedure INF_DEF_BALANCE. The first row
 * is a header with the balance name and up to two group names. Each later row is a heading
 * (EPIGRAFE), an account (CUENTA) or an addend (EPISUM). buildTable builds one template holding
 * all three row layouts. Each pageAt call copies the template and fills it from the shared cursor,
 * so pages must come in order. A page ends when space runs out or the group changes.
 */
package app.ui;

import db.jdbc.SQLQuery;
import lombok.SneakyThrows;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 *  Implements a PageSource object to print BalanceDefinition summary
 */
class BalanceDefinitionPage extends PageSource {
    private SQLQuery rows;
    private ColumnTable table;
    private ArrayList epiRows, cueRows, sumRows;
    private String titulo, grupo1, grupo2;
    /**
     * Current group, '1' or '2'; it is kept across pageAt calls so the next page can print the
     * group a heading switched to.
     */
    private char grupo;
    

    final BalanceDefinitionListReport report;

    BalanceDefinitionPage(
        BalanceDefinitionListReport report,
        Rectangle bounds, Connection conn,
        Row params
    ) {
        super(bounds);
        this.report = report;

        rows = new SQLQuery(conn, "CALL INF_DEF_BALANCE (?)");
        rows.set(1, params.getValueByName("CODIGO"));
        rows.run();

        // The header row is consumed here and never printed as a detail. Example: balance 5 named
        // X gives the title "5 : X".
        if (rows.hasNext()) {
            titulo = params.getValueByName("CODIGO") +
                                        " : " +
                                        rows.getString("BALANCE");
            String name1 = rows.getString("GRUPO1");
            String name2 = rows.getString("GRUPO2");

            // Group labels stay null when the header has no name, and pageAt then leaves the GRUPO
            // cell empty.
            if (name1 != null) grupo1 = "\n1 : "+name1+"\n";
            if (name2 != null) grupo2 = "\n2 : "+name2+"\n";
            rows.next();
        }
        // The group starts from the first detail row; if there is none, it stays at the char
        // default and pageAt returns null before checking it.
        if (rows.hasNext()) grupo = rows.getChar("GRUPO");
        buildTable();
    }

    private void buildTable() {
        table = new ColumnTable(getSize(), FontStyles.VAR_9_SCALED_86);

        table.addColumn("BALANCE",  FontStyles.VAR_11, -1, HAlign.CENTER); table.fitWidth();
        table.addColumn("GRUPO",    FontStyles.VAR_11, -1, HAlign.CENTER); table.fitWidth();

        table.addColumn("EPIGRAFE", "Epígrafe", 0);
        table.addSpacerAtEnd();
        table.addColumn("ENOMBRE", "Nombre");
        table.addSpacerAtEnd();
        table.addColumn("TIPO", "Tipo", "Acumulador");
        table.addSpacerAtEnd();
        table.addColumn("SOLOPOS", "Sólo Pos.", 0, HAlign.CENTER);
        table.addSpacerAtEnd();
        table.addColumn("SOLOACT", "Sólo Act.", 0, HAlign.CENTER);
        table.addSpacerAtEnd();
        table.addColumn("INVISIBLE", "Invisible", 0, HAlign.CENTER);
        // Each getColumnOrder call comes right after one layout's columns, giving fillCells the
        // list for heading, account or addend rows.
        epiRows = table.getColumnOrder();
        table.fitWidth();

        // Cuentas

        table.addSpacer(table.getColumnBounds("ENOMBRE").x);
        table.addColumn("CUENTA", "Cuenta", "0000");
        table.addSpacerAtEnd();
        table.addColumn("CNOMBRE", "Nombre");
        table.addSpacerAtEnd();
        table.addColumn("SDEUPOS", "S.Deudor", 0, HAlign.CENTER);
        table.addSpacerAtEnd();
        table.addColumn("SACRPOS", "S.Acreedor", 0, HAlign.CENTER);
        table.addSpacerAtEnd();
        // The account layout ends with a spacer equal to the page width minus the start of
        // SOLOPOS.
        table.addSpacer(getSize().width-table.getColumnBounds("SOLOPOS").x);
        cueRows = table.getColumnOrder();
        table.fitWidth();

        // Sumandos
        table.addSpacer(table.getColumnBounds("ENOMBRE").x);
        table.addColumn("BALASUM", "Balance", "0000");
        table.addSpacerAtEnd();
        table.addColumn("SIGNO", "Signo", 0, HAlign.CENTER);
        table.addSpacerAtEnd();
        table.addColumn("GRUPOSUM", "Grupo", 0, HAlign.CENTER);
        table.addSpacerAtEnd();
        table.addColumn("EPISUM", "Epígrafe (sumando)", 0); 
        sumRows = table.getColumnOrder();
        table.fitWidth();
        
        table.setColumnValue("BALANCE", titulo);
        table.updateHeights();
        table.underlineGroup(epiRows);
    }

    @Override
    @SneakyThrows
    public PageFrame pageAt (int nPage) {
        boolean epigrafe, borrar = false;
        ColumnTable page;
        PageFrame putpage;
        int valini;

        putpage = createElement();
        page = new ColumnTable(table);
        putpage.addChild(page);

        // Returns null as soon as the cursor is empty, which marks the end of the document.
        if (!rows.hasNext()) return null;
        // A row with a GRUPO value updates the current group. Only '1' and '2' are valid; anything
        // else raises SQLException, which @SneakyThrows lets pass without a throws clause.
        if (rows.get("GRUPO") != null)
            grupo = rows.getChar("GRUPO");
        switch (grupo) {
            case '1':
                if (grupo1 != null)
                    page.setColumnValue("GRUPO", grupo1);
                break;
            case '2':
                if (grupo2 != null)
                    page.setColumnValue("GRUPO", grupo2);
                break;
            default:
                throw new SQLException("Validación");
        }

        page.updateHeights();
        valini = page.getMinX();

        // The loop stops with 2 units of room or less left, or when rows run out.
        while (rows.hasNext() && page.getMinX()>2) {
            if (rows.get("EPIGRAFE") != null) {
                // A heading from another group ends the page without being consumed. The next
                // pageAt call reads the stored group and prints its label.
                if (grupo != rows.getChar("GRUPO")) {
                    grupo = rows.getChar("GRUPO");
                    break;
                }
                report.fillCells(rows, epiRows, page);
                borrar = false;
            }
            else if (rows.get("CUENTA") != null) {
                // borrar makes only the first account or addend after a heading underline its
                // layout. The flag is not reset between the two, so addends after accounts under
                // the same heading get no underline.
                if (!borrar) {
                    borrar = true;
                    page.underlineGroup(cueRows);
                }
                report.fillCells(rows, cueRows, page);
            }
            else if (rows.get("EPISUM") != null) {
                if (!borrar) {
                    borrar = true;
                    page.underlineGroup(sumRows);
                }
                report.fillCells(rows, sumRows, page);
            }
            else throw new SQLException("Validación");

            epigrafe = rows.get("EPIGRAFE") != null;
            rows.next();

            // Heights are recalculated only when the next row switches between heading and
            // non-heading rows, and only if room is left.
            if (rows.hasNext() && (epigrafe^(rows.get("EPIGRAFE")!=null))
                    && page.getMinX()>0)
                page.updateHeights();
        }

        // If the room never changed, no row was placed and the page is dropped.
        return (valini == page.getMinX()) ? null : putpage;
    }
}
