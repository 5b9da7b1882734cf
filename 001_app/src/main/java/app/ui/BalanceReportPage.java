/*
 * Lays out the official balance report as printed pages. The constructor builds a template
 * ColumnTable with normal and bold versions of the code, name and balance columns plus a heading
 * line, and then runs the report query. Each pageAt call copies that template, repeats the current
 * group heading, and fills lines until space runs out or the next group heading comes up, so every
 * group starts on a fresh page. The cursor and current group persist between calls, so pages must
 * be produced in order.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.XDate;

class BalanceReportPage extends PageSource {

    private SQLQuery rows;
    private ColumnTable layout;
    private Row params;
    private String group;
    private StringBuilder indentBuffer = new StringBuilder();
    private boolean showPrevYear;
    private boolean showPrevTwoYears;
    final OfficialBalancesReport module;

    BalanceReportPage(OfficialBalancesReport module, Rectangle size, Connection cn, Row params) {
        super(size);
        this.module = module;
        this.params = new Row(params);
        buildColumns();
        rows = module.runQuery(cn, this.params);
    }

    private void buildColumns() {
        int year = module.params.getExercise();
        XDate start = params.getDate("FECHAINI");
        XDate finish = params.getDate("FECHAFIN");
        // When the start date falls after module.params.getDate(12), the headings use the
        // following year: exercise N becomes N+1, and the comparatives become N and N-1.
        if (start.compareTo(module.params.getDate(12)) > 0) {
            ++year;
        }
        DecimalFormatter amount = new DecimalFormatter(11, 2);
        layout = new ColumnTable(getSize(), FontStyles.VAR_9_SCALED_86);
        layout.addColumn("GRUPO", FontStyles.BOLD_VAR_11, -1, HAlign.CENTER);
        layout.fitWidth();
        indentBuffer.setLength(0);
        // The code column is sized from a sample of eight spaces plus one zero per breakdown level
        // and one more. For example, DESGLOSE 3 gives eight spaces and four zeros.
        indentBuffer.append("        ");
        if (!params.isNullByName("DESGLOSE")) {
            int depth = params.getIntByName("DESGLOSE");
            for (int pos = 0; pos <= depth; ++pos) {
                indentBuffer.append('0');
            }
        }
        layout.addColumn("CODIGO", "Epígrafe", indentBuffer.toString());
        layout.addSpacerAtEnd();
        layout.addColumn("NOMBRE", "Título");
        layout.addSpacerAtEnd();
        layout.addColumn("SALDO", "Ejercicio " + year, amount);
        boolean consolidate = params.getBooleanByName("CONSOLIDAR");
        boolean previous = params.getBooleanByName("ANTERIORES");
        showPrevYear = year >= 2009 && !consolidate && previous;
        showPrevTwoYears = year >= 2010 && !consolidate && previous;
        if (showPrevYear) {
            layout.addSpacerAtEnd();
            layout.addColumn("SALDO1", "Ejercicio " + (year - 1), amount);
        }
        if (showPrevTwoYears) {
            layout.addSpacerAtEnd();
            layout.addColumn("SALDO2", "Ejercicio " + (year - 2), amount);
        }
        // The order is captured before the bold and text columns are added, so the underline at
        // the end covers only the normal columns.
        ArrayList original = layout.getColumnOrder();
        layout.fitWidth();
        // Bold variants of the columns, used for top-level headings
        String prefix = "B";
        layout.addColumn(prefix + "CODIGO", FontStyles.BOLD_VAR_9);
        // Each bold column takes the bounds of its normal twin, so bold and normal values share
        // the same x positions and widths.
        layout.fitWidth(layout.getColumnBounds("CODIGO"));
        layout.addColumn(prefix + "NOMBRE", FontStyles.BOLD_VAR_9_SCALED_86);
        layout.fitWidth(layout.getColumnBounds("NOMBRE"));
        Rectangle saldoHeader = layout.getColumnBounds("SALDO");
        layout.addColumn(prefix + "SALDO", FontStyles.BOLD_VAR_9_SCALED_86, saldoHeader.x, saldoHeader.width, HAlign.RIGHT);
        layout.setColumnContent(prefix + "SALDO", amount);
        if (showPrevYear) {
            Rectangle saldo1Header = layout.getColumnBounds("SALDO1");
            layout.addColumn(prefix + "SALDO1", FontStyles.BOLD_VAR_9_SCALED_86, saldo1Header.x, saldo1Header.width, HAlign.RIGHT);
            layout.setColumnContent(prefix + "SALDO1", amount);
        }
        if (showPrevTwoYears) {
            Rectangle saldo2Header = layout.getColumnBounds("SALDO2");
            layout.addColumn(prefix + "SALDO2", FontStyles.BOLD_VAR_9_SCALED_86, saldo2Header.x, saldo2Header.width, HAlign.RIGHT);
            layout.setColumnContent(prefix + "SALDO2", amount);
        }
        layout.addColumn("TEXTO", FontStyles.VAR_9);
        layout.fitWidth();
        // The heading gives the column year and the date range in day-month-year form. With
        // CONSOLIDAR set, a consolidation note is also set on it.
        layout.setColumnText("TEXTO", "Ejercicio " + year + ":" + "  desde  " + start.getDMY() + "  hasta  " + finish.getDMY());
        if (consolidate) {
            layout.setColumnText("TEXTO", "  -  consolidado");
        }
        layout.updateHeights();
        layout.updateHeights();
        layout.underlineGroup(original);
    }

    // Summary rows ('X') get a fixed indent; the others one step per dot in the code.
    private String indent(char recordType, String code) {
        // indentBuffer is reused here after buildColumns, and each call clears it first. A code
        // such as 1.2.3 gets two steps, sixteen spaces, and any X record gets twenty-four.
        indentBuffer.setLength(0);
        if (recordType == 'X') {
            for (int i = 0; i < 3; ++i) {
                indentBuffer.append("        ");
            }
        } else {
            int length = code.length();
            for (int i = 0; i < length; ++i) {
                if (code.charAt(i) == '.') {
                    indentBuffer.append("        ");
                }
            }
        }
        return indentBuffer.toString();
    }

    @Override
    public PageFrame pageAt(int page) {
        // A record with a null CODIGO is a group heading. It is stored in group, consumed, and
        // repeated at the top of this page and each later page until another heading arrives.
        if (rows.hasNext() && rows.get("CODIGO") == null) {
            group = (String) rows.get("NOMBRE");
            rows.next();
        }
        boolean printed = false;
        PageFrame print = createElement();
        ColumnTable sheet = new ColumnTable(layout);
        print.addChild(sheet);
        sheet.updateHeights();
        if (group != null) {
            sheet.setColumnValue("GRUPO", group);
            sheet.updateHeights();
            sheet.updateHeights();
        }
        // getMinX is compared with counts of wrapped lines, so it acts as the room left. The loop
        // also stops at a heading record, so the next call starts a new page with it.
        while (sheet.getMinX() > 2 && rows.hasNext() && rows.get("CODIGO") != null) {
            char recordType = rows.getChar("TIPO");
            String prefix = "";
            final String code = (String) rows.get("CODIGO");
            // Records that are not X and whose code has no dot are written in the bold B columns.
            if (recordType != 'X' && code.indexOf(46) == -1) {
                prefix = "B";
            }
            LinkedList lines = sheet.getCellRange(prefix + "NOMBRE", indent(recordType, code), rows.getString("NOMBRE"));
            // A record whose wrapped name needs more lines than remain, for example three lines
            // with room for two, is left for the next page.
            if (sheet.getMinX() < lines.size()) {
                break;
            }
            if (recordType == 'X') {
                sheet.setColumnText(prefix + "CODIGO", "        ");
            }
            sheet.setColumnValue(prefix + "CODIGO", code);
            Iterator it = lines.iterator();
            while (it.hasNext()) {
                sheet.setColumnValue(prefix + "NOMBRE", it.next());
            }
            sheet.setColumnValue(prefix + "SALDO", rows.get("SALDO"));
            if (showPrevYear) {
                sheet.setColumnValue(prefix + "SALDO1", rows.get("SALDO1"));
            }
            if (showPrevTwoYears) {
                sheet.setColumnValue(prefix + "SALDO2", rows.get("SALDO2"));
            }
            sheet.underlineAllColumns();
            printed = true;
            rows.next();
        }
        // Null means no record was printed on this call.
        return (printed ? print : null);
    }
}
