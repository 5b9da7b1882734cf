/*
 * Lays out the pages of a balance-check listing from the rows of one stored-procedure call. The
 * call runs once in the constructor, and every pageAt call reads the same cursor forward. A row
 * whose column 3 is null is a heading. Any other row is a detail, which owner.fillCells writes
 * into the columns held in headerRows. pageAt does not read its index, so pages must be asked for
 * in order. The title and subtitle fields carry over between calls, so a page that starts
 * mid-section repeats the last heading.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;

class BalanceReport
        extends PageSource
{
    private SQLQuery balanceQuery;
    private ColumnTable tableWriter;
    private ArrayList headerRows;
    private String balanceTitle;
    private String balanceSubtitle;
    final BalanceReportType owner;

    BalanceReport(BalanceReportType owner_,
                  Rectangle rectangle, Connection con)
    {
        super(rectangle);
        owner=owner_;
        configureColumns();
        balanceQuery=new SQLQuery(con,"CALL INF_COMP_BALANCES");
        balanceQuery.run();
    }

    private void configureColumns()
    {
        ColumnTable table=new ColumnTable(getSize(), FontStyles.VAR_9);
        tableWriter=table;
        table.addSpacer(-1);
        table.addColumn("CODIGO","Código","0000");
        table.addSpacer(-1);
        table.addColumn("NOMBRE","Nombre",-10);
        table.addSpacer(-1);
        table.addColumn("UTILIZ","Utilizada","*** SI ***",
                HAlign.CENTER);
        table.addSpacer(-1);
        // headerRows is taken before BALANCE and TEXTO are added, so it holds only the code, name
        // and used columns with their spacers; the underline and fillCells work on this group
        // alone.
        headerRows=table.getColumnOrder();
        table.fitWidth();
        table.addColumn("BALANCE", FontStyles.VAR_13,-1, HAlign.CENTER);
        table.fitWidth();
        table.addColumn("TEXTO",-1, HAlign.CENTER);
        table.fitWidth();
    }

    @Override
    public PageFrame pageAt(int pageIndex)
    {
        PageFrame content=createElement();
        ColumnTable table=new ColumnTable(tableWriter);
        content.addChild(table);
        boolean used=false;
        // A heading row sets the title. Unless its column 1 is "5", the row after it is also
        // consumed as the subtitle when it is the heading of the even balance paired with it.
        if (balanceQuery.hasNext() && (null==balanceQuery.get(3))) {
            String code=balanceQuery.getString(1);
            balanceTitle=balanceQuery.getString(2);
            balanceQuery.next();
            // Example: heading code "2" followed by heading code "4" gives the title from 2 and
            // the subtitle from 4. A following heading with an odd code, or a detail row, leaves
            // the subtitle null and is not consumed. parseInt runs only when the earlier tests
            // fail, so it only sees a heading's code.
            if (code.equals("5") || !balanceQuery.hasNext() || null!=balanceQuery.get(3)
                    || Integer.parseInt(balanceQuery.getString(1))%2!=0) {
                balanceSubtitle=null;
            } else {
                balanceSubtitle=balanceQuery.getString(2);
                balanceQuery.next();
            }
        }
        table.updateHeights();
        table.setColumnValue("BALANCE",balanceTitle);
        if (null!=balanceSubtitle) {
            table.updateHeights();
            table.setColumnValue("TEXTO","y");
            table.updateHeights();
            table.setColumnValue("BALANCE",balanceSubtitle);
        }
        table.updateHeights();
        table.updateHeights();
        table.updateHeights();
        table.setColumnValue("TEXTO","Cuentas no asignadas a ningún epígrafe:");
        table.updateHeights();
        table.updateHeights();
        table.underlineGroup(headerRows);
        // Stops at the next heading row, so a new section starts on the page from the following
        // call.
        while ((table.getMinX()>0) && balanceQuery.hasNext() &&
                (null!=balanceQuery.get(3))) {
            used=true;
            owner.fillCells(balanceQuery,headerRows,table);
            balanceQuery.next();
        }
        // null is returned when this call placed no detail row.
        if (used) {
            return content;
        }
        return null;
    }
}
