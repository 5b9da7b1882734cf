/*
 * Report entry that builds a new BalanceReport for each createPage call, passing the rectangle and
 * connection; the selection row is not read.
 */
package app.ui;

import java.awt.Rectangle;
import java.sql.Connection;

public class BalanceReportType
        extends ReportBase
{
    public BalanceReportType(Application owner_)
    {
        super(owner_,"Listado de Comprobación de Balances");
    }

    @Override
    public PageSource createPage(Rectangle rectangle, Connection con,
            Row selection)
    {
        return new BalanceReport(this,rectangle,con);
    }
}
