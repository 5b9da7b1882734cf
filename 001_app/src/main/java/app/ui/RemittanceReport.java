/*
 * Prints a remittance identified by its CODIGO parameter, titling the job with that code. Listing
 * pages come from RemittanceListing and the text page from a HeaderSection built on the stored
 * letter data.
 */
package app.ui;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

public class RemittanceReport extends ReportBase
{
	AccountingParams letterData;

	public RemittanceReport(Application application,AccountingParams letterData)
	{
		super(application,"Remesa ");
		this.letterData=letterData;
	}

	@Override
	public void execute(Row parameters) throws SQLException
	{
		// The title is set before the base execution so it reflects this run's remittance.
		setTitle("Remesa "+parameters.getValueByName("CODIGO"));
		super.execute(parameters);
	}

	@Override
	public PageSource createPage(Rectangle rectangle,Connection connection,Row parameters) throws SQLException
	{
		return new RemittanceListing(this,rectangle,connection,parameters);
	}

	@Override
	public PageSource createTextPage(Rectangle rectangle,Connection connection,Row parameters)
	{
		return new HeaderSection(rectangle,letterData);
	}
}
