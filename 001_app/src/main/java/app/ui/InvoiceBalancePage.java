/*
 * Prints pages of the collections balance report. The constructor builds a template table with six
 * columns and runs the query through the owning report. Each pageAt call copies that template and
 * fills it with query rows until room runs out. The query cursor is shared across calls, so each
 * page resumes where the previous one stopped.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;

class InvoiceBalancePage extends PageSource {

    final InvoiceBalanceReport owner;
    private SQLQuery query;
    private ColumnTable table;
    // Report column and the query column that fills it
    private final String[][] columnMapping = new String[][]{
        {"CODIGO", "CODIGO"},
        {"NOMBRE", "NOMBRE"},
        {"PENDIENTES", "C.PENDIENTES"},
        {"PENDIENTES", "S.PENDIENTES"},
        {"IMPAGADOS", "C.IMPAGADOS"},
        {"IMPAGADOS", "S.IMPAGADOS"},
        {"REMESAS", "C.REMESAS"},
        {"REMESAS", "S.REMESAS"},
        {"TOTAL", "C.TOTAL"},
        {"TOTAL", "S.TOTAL"},};

    InvoiceBalancePage(InvoiceBalanceReport owner, Rectangle r,
            Connection conn, Row row) {
        super(r);
        this.owner = owner;
        buildTable(row);
        query = owner.runQuery(conn, row);
    }

    private void buildTable(Row row) {
        DecimalFormatter amountFormatter = new DecimalFormatter(10, 2);
        ColumnTable temp = table = new ColumnTable(getSize(), FontStyles.VAR_9);
        temp.addColumn("CODIGO", "", new IntegerFormatter(owner.company.getSummaryLevel()));
        temp.addSpacerAtEnd();
        temp.addColumn("NOMBRE", "Cliente");
        temp.addSpacerAtEnd();
        temp.addColumn("PENDIENTES", "Pendientes", amountFormatter);
        temp.addSpacerAtEnd();
        temp.addColumn("IMPAGADOS", "Impagados", amountFormatter);
        temp.addSpacerAtEnd();
        temp.addColumn("REMESAS", "Remesas", amountFormatter);
        temp.addSpacerAtEnd();
        temp.addColumn("TOTAL", "Total", amountFormatter);
        // The column order is captured before fitWidth and then used to underline that group of
        // columns.
        ArrayList columnOrder = temp.getColumnOrder();
        temp.fitWidth();
        temp.underlineGroup(columnOrder);
    }

    @Override
    public PageFrame pageAt(int pageIndex) {
        PageFrame page = createElement();
        ColumnTable temp = new ColumnTable(table);
        int minimumSpace;
        // Room left below the headings; if no row lowers it, the page holds nothing.
        minimumSpace = temp.getMinX();
        page.addChild(temp);

        // Each pair writes one query column into its report column, so every amount column
        // receives the C. value and then the S. value; a row is only started while getMinX is at
        // least 2.
        while (query.hasNext() && temp.getMinX() >= 2) {
            for (String[] pair : columnMapping) {
                assert pair.length == 2;
                temp.setColumnValue(pair[0], query.get(pair[1]));
            }
            temp.underlineAllColumns();
            query.next();
        }
        // A null result means that no row fit or that none remained.
        return (temp.getMinX() < minimumSpace) ? page : null;
    }
}
