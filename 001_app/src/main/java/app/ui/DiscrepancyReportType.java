/*
 * Report entry for the discrepancy listing; createPage builds a DiscrepancyReport on the given
 * area and connection and does not read the selection.
 */
package app.ui;

import java.awt.Rectangle;
import java.sql.Connection;

public class DiscrepancyReportType
        extends ReportBase
{
    public DiscrepancyReportType(Application mainFrame)
    {
        super(mainFrame,"Listado de Descuadres");
    }

    @Override
    public PageSource createPage(Rectangle rectangle, Connection con,
            Row selection)
    {
        return new DiscrepancyReport(this,rectangle,con);
    }
}
