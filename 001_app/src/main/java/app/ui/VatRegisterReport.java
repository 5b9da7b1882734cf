package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

/// <remarks>
/// Listing of the IVA register, of either issued or received invoices.
/// </remarks>
public class VatRegisterReport extends ReportBase
{	AccountingParams config;
	
	/*====================================================================
	 * 									constructor
	 *===================================================================*/
	public VatRegisterReport (Application app, AccountingParams config)
	{	super (app, "Listado del Registro de IVA");
		this.config= config;
		setLandscape (false);
		new VatRegisterOptionsDialog (this);
	}

	/*=================================================================
	 *										createTextPage
	 *=================================================================
	 * Creates the page with title, date, start page and margin of the form.
	 */
	@Override
	public PageSource createTextPage (Rectangle bounds, Connection cnx, Row form)
	{	return new ReportPage (this, bounds,
			form.getStringByName ("TITULO"),
			form.getDate ("FECHAINF"),
			form.getIntByName ("PAGINI"), 
			form.getIntByName ("MARGENIZQ"));
	}

	/*====================================================================
	 * 									createPage
	 *===================================================================*/
	@Override
	public PageSource createPage (Rectangle bounds, Connection cnx, Row form)
	{	return new VatBookPage (this, bounds, cnx, form);
	}

	/*=================================================================
	 *										createExport
	 *=================================================================
	 * Called when the user wishes to export the register.
	 */
	@Override
	public RowSource createExport (PrintContext cxt, Connection cnx, Row form)
		throws IOException
	{	return new VatRegisterExporter (this, cxt, cnx, form);
	}

	/*==================================================================
	 * 									runRegisterQuery
	 *==================================================================
	 * Runs the query that returns the register records.
	 */
	SQLQuery runRegisterQuery (Connection cnx, Row form, boolean print)
	{	SQLQuery query= new SQLQuery (cnx, "CALL INF_IVA_REGISTRO (?,?,?,?)");
		// The order must match the procedure's parameters: start date, end date, register code,
		// print flag.
		int i= 1;
		query.set (i++, form.getValueByName ("FECHAINI"));
		query.set (i++, form.getValueByName ("FECHAFIN"));	
		query.set (i++, getRegisterType (form));
		// Export passes false here.
		query.set (i++, print);
		query.run ();
		
		return (query);
	}


	/*=================================================================
	 *										getRegisterType
	 *=================================================================
	 * Given report form, returns type of IVA register, repercutido or soportado
	 */
	String getRegisterType (Row form)
	{	String tip= form.getStringByName ("REGISTRO");
		if (tip.equals ("Facturas Expedidas")) return ("IVAREP");
		if (tip.equals ("Facturas Recibidas")) return ("IVASOP");
		throw new AssertionError ();
	}

	/*=================================================================
	 *										getTaxId
	 *=================================================================
	 * Returns tax-id of current query line
	 */
	String getTaxId (SQLQuery query)
	{	int tipo= query.getInt ("TIPONIF");
		String nif= query.getString ("DNICIF");
		String cp= query.getString ("CODPAIS");

		// Prefix the country code when the tax-id lacks it.
		if (tipo == 2 && cp != null && nif != null && !nif.startsWith (cp))
			nif= cp + nif;
		return (nif);
	}
	
}
