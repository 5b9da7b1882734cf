package app.ui;

import java.awt.Rectangle;
import java.sql.Connection;

/**
 * Listing type for the discrepancy report. The page it creates does not read the selection row.
 */
public class DiscrepancyReportType
        extends ListBase
{
    public DiscrepancyReportType(MainFrame mainFrame)
    {
        super(mainFrame,"Listado de Descuadres");
    }

    @Override
    public PageBase createPage(Rectangle rectangle, Connection con,
            Row selection)
    {
        return new DiscrepancyReport(this,rectangle,con);
    }
}
