/*
 * Report titled "Histórico de Impagados". Its constructor opens the filter dialog at once, and
 * each run hands the page size, connection and options to a CollectionReport.
 */
package app.ui;

import java.awt.Rectangle;
import java.sql.Connection;

public class UnpaidHistoryListing extends ReportBase
{
    AccountingParams context;

    //--------------------------------------------------
    
    public UnpaidHistoryListing(Application main, AccountingParams context)
    {
	super(main, "Histórico de Impagados");
	this.context = context;
	// Opens as soon as the report is built; no second constructor skips it.
	new UnpaidFilterDialog(this);
    }

    //==================================================
    // Report
    //==================================================

    @Override
    public PageSource createPage(Rectangle pageSize, Connection conn,
				 Row options)
    {
	return new CollectionReport(this, pageSize, conn, options);
    }
}
