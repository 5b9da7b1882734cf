/*
 * Lists withholdings through the INF_RETENCIONES procedure, selecting output IVA or input IVA by
 * the TIPOIVA parameter. Report pages and exports are built by InvoiceReportPage and
 * InvoiceRowSource. buildQuery packs the leading parameters into one array argument for the
 * procedure.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.util.XArray;

public class WithholdingReport extends ReportBase
{
	AccountingParams reportData;

	public WithholdingReport(Application application,AccountingParams reportData)
	{
		super(application,"Listado de Retenciones");
		this.reportData=reportData;
		new ReportParamForm(this);
	}

	@Override
	public SQLQuery createQuery(Connection connection,Row parameters)
	{
		// The report query passes the first 7 parameters and is left for the caller to run.
		return buildQuery(connection,parameters,7);
	}

	final SQLQuery runQuery(Connection connection,Row parameters)
	{
		// This variant passes only the first 2 parameters and runs the query before returning it.
		SQLQuery query=buildQuery(connection,parameters,2);
		query.run();
		return query;
	}

	private SQLQuery buildQuery(Connection connection,Row parameters,int columns)
	{
		//Collect the first parameter values into the call vector.
		XArray vector=new XArray(columns);
		// Parameter positions are 1-based, so for columns 2 the vector holds values 1 and 2.
		for(int k=1;k<=columns;k++) vector.add(parameters.getValue(k));

		SQLQuery query=new SQLQuery(connection,"CALL INF_RETENCIONES (?)");
		query.set(1,vector);

		return query;
	}

	@Override
	public PageSource createTextPage(Rectangle rectangle,Connection connection,Row parameters)
	{
		String heading=null;
		// TIPOIVA must be IVAREP or IVASOP; any other value, including null, raises
		// AssertionError.
		if("IVAREP".equals(parameters.getStringByName("TIPOIVA")))
			heading="IVA Repercutido";
		else if("IVASOP".equals(parameters.getStringByName("TIPOIVA")))
			heading="IVA Soportado";
		else throw new AssertionError();

		return new ReportPage(this,rectangle,"Listado de Retenciones - "+heading);
	}

	@Override
	public PageSource createPage(Rectangle rectangle,Connection connection,Row parameters)
	{
		return new InvoiceReportPage(this,rectangle,connection,parameters);
	}

	@Override
	public RowSource createExport(PrintContext printContext,Connection connection,Row parameters) throws IOException
	{
		return new InvoiceRowSource(this,printContext,connection,parameters);
	}
}
