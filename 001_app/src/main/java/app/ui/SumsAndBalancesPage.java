/*
 * Prints the trial balance with running totals. The constructor builds a template table and calls
 * INF_BALANCE_COMPROBACION with the account range, level and dates. Each pageAt call copies the
 * template, fills account lines until space runs out, adds each line's debit and credit to the
 * period and fiscal-year totals, and closes the page with those totals. Totals and cursor persist
 * across calls, so pages must be requested in order, once each, starting at page 1.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

class SumsAndBalancesPage extends PageSource {

    /**
     * Read from EJERCICIO. It adds the three fiscal-year columns and their spanning headings, and
     * switches the template to the scaled font style.
     */
    private boolean showExercise;
    private SQLQuery rows;
    private ColumnTable layout;
    private BigDecimal periodDebitTotal;
    private BigDecimal periodCreditTotal;
    private BigDecimal yearDebitTotal;
    private BigDecimal yearCreditTotal;
    final CheckBalanceReport module;

    SumsAndBalancesPage(CheckBalanceReport module, Rectangle size, Connection cn, Row params) {
        super(size);
        this.module = module;
        showExercise = params.getBooleanByName("EJERCICIO");
        buildTemplate(params);
        // All four totals start from AppConstants.CERO. BigDecimal is immutable, so each add
        // returns a new value and the shared starting value is never changed.
        yearCreditTotal = yearDebitTotal = periodCreditTotal = periodDebitTotal = AppConstants.CERO;
        int param = 1;
        // The same five values go to the same procedure, in the same order, in TrialBalanceExport,
        // so the printed and exported reports read the same records.
        rows = new SQLQuery(cn, "CALL INF_BALANCE_COMPROBACION (?,?,?,?,?)");
        rows.set(param++, params.getValueByName("DESDE"));
        rows.set(param++, params.getValueByName("HASTA"));
        rows.set(param++, params.getValueByName("NIVEL"));
        rows.set(param++, params.getValueByName("FECHAINI"));
        rows.set(param++, params.getValueByName("FECHAFIN"));
        rows.run();
    }

    private void buildTemplate(Row params) {

        FontStyles style = (showExercise ? FontStyles.VAR_9_SCALED_80 : FontStyles.VAR_9);
        DecimalFormatter format = new DecimalFormatter(11, 2);
        layout = new ColumnTable(getSize(), style);
        layout.addColumn("CODIGO", "Cuenta", new TextFormatter(module.module.getMovementLevel()));
        layout.addSpacerAtEnd();
        layout.addColumn("NOMBRE", "Título");
        layout.addSpacerAtEnd();
        layout.addColumn("DEBE", "Debe", format);
        layout.addSpacerAtEnd();
        layout.addColumn("HABER", "Haber", format);
        layout.addSpacerAtEnd();
        layout.addColumn("SALDO", "Saldo", format);
        if (showExercise) {
            layout.addSpacerAtEnd();
            layout.addColumn("DEBETOT", "Debe", format);
            layout.addSpacerAtEnd();
            layout.addColumn("HABERTOT", "Haber", format);
            layout.addSpacerAtEnd();
            layout.addColumn("SALDOTOT", "Saldo", format);
        }
        // The order is captured before the heading, text and total columns are added, so the
        // underline at the end covers only the data columns.
        ArrayList state = layout.getColumnOrder();
        layout.fitWidth();
        if (showExercise) {
            // Headings spanning the period and the fiscal-year column groups
            Rectangle monthDebit = layout.getColumnBounds("DEBE");
            Rectangle monthBalance = layout.getColumnBounds("SALDO");
            layout.addColumn("PERIODO", -1, HAlign.CENTER);
            // The heading spans from the left edge of DEBE to the right edge of SALDO. With DEBE
            // at x 200 and SALDO at x 380 with width 60, the heading gets x 200 and width 240.
            layout.layoutColumns(monthDebit.x, monthBalance.x + monthBalance.width - monthDebit.x);
            Rectangle yearDebit = layout.getColumnBounds("DEBETOT");
            Rectangle yearBalance = layout.getColumnBounds("SALDOTOT");
            layout.addColumn("EJERCICIO", -1, HAlign.CENTER);
            layout.layoutColumns(yearDebit.x, yearBalance.x + yearBalance.width - yearDebit.x);
        }
        layout.addColumn("TEXTO", FontStyles.FIX_9);
        layout.fitWidth();
        Rectangle nameBox = layout.getColumnBounds("NOMBRE");
        // TOTAL reuses the name column's bounds, right aligned, for the carried-forward and final
        // total labels.
        layout.addColumn("TOTAL", nameBox.x, nameBox.width, HAlign.RIGHT);
        // The Desde part appears only when a start date is given. The end date is always printed,
        // so FECHAFIN must be set.
        if (!params.isNullByName("FECHAINI")) {
            layout.setColumnText("TEXTO", "Desde  " + params.getDate("FECHAINI").getDMY() + "  ");
        }
        layout.setColumnValue("TEXTO", "Hasta  " + params.getDate("FECHAFIN").getDMY());
        layout.updateHeights();
        layout.updateHeights();
        if (showExercise) {
            layout.setColumnValue("PERIODO", "P e r i o d o");
            layout.setColumnValue("EJERCICIO", "E j e r c i c i o");
            layout.updateHeights();
            layout.addUnderline("PERIODO", "PERIODO");
            layout.addUnderline("EJERCICIO", "EJERCICIO");
        }
        layout.underlineGroup(state);
    }

    @Override
    public PageFrame pageAt(int pageNumber) {
        PageFrame page = createElement();
        boolean printed = false;
        ColumnTable table = new ColumnTable(layout);
        page.addChild(table);
        // From page 2 on, while records remain, the page opens with the totals carried over from
        // earlier pages.
        if (pageNumber > 1 && rows.hasNext()) {
            table.setColumnValue("TOTAL", "Suma Anterior:");
            table.setColumnValue("DEBE", periodDebitTotal);
            table.setColumnValue("HABER", periodCreditTotal);
            table.setColumnValue("SALDO", periodDebitTotal.subtract(periodCreditTotal));
            if (showExercise) {
                table.setColumnValue("DEBETOT", yearDebitTotal);
                table.setColumnValue("HABERTOT", yearCreditTotal);
                table.setColumnValue("SALDOTOT", yearDebitTotal.subtract(yearCreditTotal));
            }
            table.updateHeights();
            table.updateHeights();
        }
        while (table.getMinX() > 2 && rows.hasNext()) {
            printed = true;
            BigDecimal dbtPer = (BigDecimal) rows.get("DEBE");
            BigDecimal crdPer = (BigDecimal) rows.get("HABER");
            BigDecimal dbtTot = (BigDecimal) rows.get("DEBETOT");
            BigDecimal crdTot = (BigDecimal) rows.get("HABERTOT");
            // Totals are added before the line is written, so the footer includes every line
            // printed so far. Saldo is debit minus credit: 150.00 and 40.00 give 110.00.
            periodDebitTotal = periodDebitTotal.add(dbtPer);
            periodCreditTotal = periodCreditTotal.add(crdPer);
            yearDebitTotal = yearDebitTotal.add(dbtTot);
            yearCreditTotal = yearCreditTotal.add(crdTot);
            table.setColumnValue("CODIGO", rows.get("CODIGO"));
            table.setColumnValue("NOMBRE", rows.get("NOMBRE"));
            table.setColumnValue("DEBE", dbtPer);
            table.setColumnValue("HABER", crdPer);
            table.setColumnValue("SALDO", dbtPer.subtract(crdPer));
            if (showExercise) {
                table.setColumnValue("DEBETOT", dbtTot);
                table.setColumnValue("HABERTOT", crdTot);
                table.setColumnValue("SALDOTOT", dbtTot.subtract(crdTot));
            }
            table.underlineAllColumns();
            rows.next();
        }
        table.updateHeights();
        // The footer reads 'Suma y Sigue:' while records remain and 'TOTAL:' after the last
        // record.
        if (rows.hasNext()) {
            table.setColumnValue("TOTAL", "Suma y Sigue:");
        } else {
            table.setColumnValue("TOTAL", "TOTAL:");
        }
        table.setColumnValue("DEBE", periodDebitTotal);
        table.setColumnValue("HABER", periodCreditTotal);
        table.setColumnValue("SALDO", periodDebitTotal.subtract(periodCreditTotal));
        if (showExercise) {
            table.setColumnValue("DEBETOT", yearDebitTotal);
            table.setColumnValue("HABERTOT", yearCreditTotal);
            table.setColumnValue("SALDOTOT", yearDebitTotal.subtract(yearCreditTotal));
        }
        table.updateHeights();
        // A page that printed no lines returns null even though its footer was filled.
        return (printed ? page : null);
    }
}
