/*
 * Lists journal entries whose debit and credit differ, or whose matching APUNTES line is absent,
 * with one table row per query record. The query runs once in the constructor. Each pageAt call
 * copies the template table and keeps reading from where the last call stopped, so pages must be
 * requested in order. pageAt returns null when no record is left.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

class DiscrepancyReport
        extends PageSource
{
    private SQLQuery discrepancyQuery;
    private ColumnTable tableWriter;
    final DiscrepancyReportType owner;

    DiscrepancyReport(DiscrepancyReportType owner_,
                      Rectangle rectangle, Connection con)
    {
        super(rectangle);
        owner=owner_;
        configureColumns();
        discrepancyQuery=new SQLQuery(con,"SELECT CODIGO,FECHA,"+
                "DEBE,HABER FROM ASIENTOS,APUNTES L WHERE CODIGO*="+
                "L.ASIENTO AND 1*="+
                "L.LINEA AND (DEBE<>HABER OR L.ASIENTO=NULL)"+
                " ORDER BY CODIGO");
        discrepancyQuery.run();
    }

    private void configureColumns()
    {
        // A single DecimalFormatter(15,2) is shared by the debit, credit and difference columns.
        DecimalFormatter decimalFormat=new DecimalFormatter(15,2);
        ColumnTable table=new ColumnTable(getSize(), FontStyles.VAR_9);
        tableWriter=table;
        table.addSpacer(-1);
        table.addColumn("CODIGO","Asiento",new TextFormatter(6));
        table.addSpacer(20);
        table.addColumn("FECHA","Fecha",new DateFormatter());
        table.addSpacer(20);
        table.addColumn("DEBE","Debe",decimalFormat);
        table.addSpacer(20);
        table.addColumn("HABER","Haber",decimalFormat);
        table.addSpacer(20);
        table.addColumn("SALDO","Descuadre",decimalFormat);
        table.addSpacer(-1);
        ArrayList amountColumns=table.getColumnOrder();
        table.fitWidth();
        java.awt.Rectangle amountBounds=table.getColumnBounds("DEBE");
        java.awt.Rectangle balanceBounds=table.getColumnBounds("SALDO");
        // OBSERV spans from the left edge of DEBE to the right edge of SALDO and is right-aligned,
        // so its text takes the place of the three amounts.
        table.addColumn("OBSERV",amountBounds.x,balanceBounds.width+balanceBounds.x-amountBounds.x, HAlign.RIGHT);
        table.underlineGroup(amountColumns);
    }

    @Override
    public PageFrame pageAt(int pageIndex)
    {
        boolean used=false;
        PageFrame content=createElement();
        ColumnTable table=new ColumnTable(tableWriter);
        content.addChild(table);
        while ((table.getMinX()>0) && discrepancyQuery.hasNext()) {
            used=true;
            BigDecimal debitAmount=discrepancyQuery.getBigDecimal("DEBE");
            BigDecimal creditAmount=discrepancyQuery.getBigDecimal("HABER");
            // Example: DEBE 100.00 and HABER 80.00 give SALDO 20.00. Equal amounts give 0, and the
            // row then shows only code, date and "No hay apuntes".
            BigDecimal balance=debitAmount.subtract(creditAmount);
            table.setColumnValue("CODIGO",discrepancyQuery.get("CODIGO"));
            table.setColumnValue("FECHA",discrepancyQuery.get("FECHA"));
            if (0==balance.signum()) {
                table.setColumnValue("OBSERV","No hay apuntes");
            } else {
                table.setColumnValue("DEBE",debitAmount);
                table.setColumnValue("HABER",creditAmount);
                table.setColumnValue("SALDO",balance);
            }
            table.layoutAndUnderline("CODIGO","SALDO");
            discrepancyQuery.next();
        }
        if (used) {
            return content;
        }
        return null;
    }
}
