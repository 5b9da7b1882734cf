/*
 * Turns the rows of the report's account query into printed pages, with at most two side-by-side
 * column tables per page. The constructor runs the query once and keeps its cursor. Each pageAt
 * call goes on from wherever the previous call stopped, so pages must be requested in order from
 * the first. buildTable builds one column template on first use and hands out a copy for each
 * column. pageAt returns null once a call places no row, which marks the end of the listing.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;

/**
 *  Implements a PageSource object to print Accounts listing
 */
class AccountListPage extends PageSource {
    private SQLQuery rows;
    private ColumnTable columns;
    private ArrayList columnRefs;
    /**
     * Read once from GRUPOPAG; when set, each page holds only accounts whose codes begin with the
     * same first character.
     */
    private boolean groupByPage;

    final AccountListReport report;

    AccountListPage(
        AccountListReport report,
        Rectangle bounds, Connection conn,
        Row params
    ) {
        super(bounds);
        this.report = report;

        groupByPage = params.getBooleanByName("GRUPOPAG");
        rows = report.buildQuery(conn, params);
    }

    /**
     * Only column indexes 0 and 1 are accepted, matching the two-column limit in pageAt.
     */
    private ColumnTable buildTable(int nTable) {
        Dimension paper = getSize();
        int nwide, spacewide;

        if (nTable >= 2)
            throw new AssertionError();

        // Each table is 9/20 of the paper width, and the gap is what is left. The gap is divided
        // by the single space between two tables. Example: width 1000 gives nwide 450 and
        // spacewide 100, so table 1 starts at x = 1*(450+100) = 550.
        nwide = paper.width*9/20;
        spacewide = (paper.width-nwide*2)/(2-1);

        // The template and columnRefs are built on the first call only. pageAt's fillCells relies
        // on columnRefs, which exists only after buildTable has run.
        if (columns == null) {
            columns = new ColumnTable(
                new Dimension(nwide, paper.height), // size
                FontStyles.VAR_9_SCALED_86
            );

            columns.addColumn("CODIGO", "Código", new TextFormatter(report.level));
            columns.addSpacerAtEnd();
            columns.addSpacerAtEnd();
            columns.addColumn("NOMBRE", "Nombre");
            
            columnRefs = columns.getColumnOrder();
            columns.fitWidth();
            columns.underlineGroup(columnRefs);
        }
        // Each column gets its own copy of the template, so filling one column leaves the template
        // empty for the next.
        ColumnTable table = new ColumnTable(columns);
        table.getBounds().x = nTable*(nwide+spacewide);
        
        return table;
    }

    @Override
    public PageFrame pageAt(int nPage) {
        PageFrame page = createElement();
        ColumnTable column;
        String code = null;
        boolean access = false;
        int nTable, valini;

        // Up to two columns of accounts per page
        for (nTable=0; nTable < 2 && rows.hasNext(); nTable++) {
            column = buildTable(nTable);
            valini = column.getMinX();
            while (
                column.getMinX() > 0 &&
                rows.hasNext()
            ) {
                // The first character of the first code placed on the page is kept in code for
                // both columns. A code starting differently stops the column. Example: 1000, 1100,
                // 2000 puts 2000 on the next page.
                if (groupByPage) {
                    String actual = rows.get("CODIGO").toString();

                    if (code == null)
                        code = actual.substring(0, 1);
                    if (!actual.startsWith(code))
                        break;
                }
                access = true;
                report.fillCells(rows, columnRefs, column);
                rows.next();
            }
            // A column that received no row is not added to the page.
            if (valini > column.getMinX())
                page.addChild(column);
            // Room still left means the rows ran out or the group changed, so the second column is
            // not started.
            if (column.getMinX() > 0)
                break;
        }
        // If no row was placed, null tells the caller there are no more pages.
        return access ? page : null;
    }
}
