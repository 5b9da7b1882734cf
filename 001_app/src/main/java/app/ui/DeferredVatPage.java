package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;

/// <remarks>
/// Rendering page for deferred VAT, either 'repercutido' or 'soportado'.
/// It runs the stored procedure and prints one line per record.
/// </remarks>
class DeferredVatPage extends PageSource
{	/**
	 * @element query Query 'CALL INF_IVA_DIFERIDO (?)'.
	 */
	private SQLQuery query;
	
	private ColumnTable table;
	
	/**
	 * @element columns Column order of the table.
	 */
	private ArrayList columns;
	
	final DeferredVatReport owner;
	
	/*====================================================================
	 * 										constructor
	 *===================================================================*/
	DeferredVatPage (DeferredVatReport owner, Rectangle bounds, Connection cnx, Row form)
	{	super (bounds);
		this.owner= owner;
		// Must follow the owner assignment, because the CODIGO column reads owner.config.
		buildColumns ();	
		// Runs once per page object; pageAt only moves forward through the results, so pages must
		// be produced in order.
		query= new SQLQuery (cnx, "CALL INF_IVA_DIFERIDO (?)");
		query.set (1, form.getValueByName ("TIPO"));
		query.run ();
	}
	
	
	/*====================================================================
	 * 										buildColumns
	 *====================================================================*/
	private void buildColumns ()
	{	DateFormatter ff= new DateFormatter ();
		table= new ColumnTable (getSize (), FontStyles.VAR_9);
		table.addColumn ("NUMERO", "Nº", "WW.123456");
			table.addSpacerAtEnd ();
		table.addColumn ("FECHA", "Fecha", ff);
			table.addSpacerAtEnd ();
		table.addColumn ("CODIGO", "",
			new TextFormatter (owner.config.getSummaryLevel ()));
			table.addSpacerAtEnd ();
		table.addColumn ("NOMBRE", "Sujeto Pasivo");
			table.addSpacerAtEnd ();
		table.addColumn ("TOTAL", "Total Factura", new DecimalFormatter (9, 2));
			table.addSpacerAtEnd ();
		table.addColumn ("FECHAPAG", "Fecha Pago", ff);
				
		columns= table.getColumnOrder ();
		table.fitWidth ();

		// Set on the template, so every page copy carries the underline.
		table.underlineGroup (columns);
	}
	
	/*==================================================================
	 * 										pageAt
	 *==================================================================
	 * Called once for each page to be printed.
	 */
	@Override
	public PageFrame pageAt (int pageNo)
	{	PageFrame page= createElement ();
		ColumnTable local= new ColumnTable (table);
		
		int minx= local.getMinX ();
		page.addChild (local);
		
		// One record per row while room remains.
		while (query.hasNext () && local.getMinX () > 0)
		{	owner.fillCells (query, columns, local);
			query.next ();
		}
		// A page that received no rows returns null, which ends the listing.
		return (local.getMinX () < minx? page: null);
	}
}
