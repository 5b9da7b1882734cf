/*
 * Renders pages of a consumption listing grouped by IVA type. The constructor reads the dates and
 * the 347 liquidation flag, optionally builds selection lines, lays out a template table and gets
 * the query from the owner. Each pageAt copies the template, writes the header and consumes rows.
 * Invoice rows fill the invoice columns. Detail rows print name, address and amounts and add to
 * running totals. A change of TIPO prints the totals and ends the page. The query cursor, current
 * type, totals and selection lines carry over from page to page, so pages must be requested in
 * order.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

import lib.util.ValueEquality;
import lib.util.XDate;

/// <remarks>
/// Page renderer of the consumption listing, grouped by IVA type
/// (repercutido / soportado).
/// </remarks>
class VatLedgerPage extends PageSource
{
	private SQLQuery query;
	private ColumnTable table;
	/// <element name="type">Current IVA type (S)oportado or (R)epercutido</element>
	private String type;
	/// <element name="startDate">Start date of report</element>
	private XDate startDate;
	/// <element name="endDate">End date of report</element>
	private XDate endDate;
	/// <element name="detail">Column order of the detail columns</element>
	private ArrayList detail;
	/// <element name="facturas">Column order of the invoice columns, or null</element>
	private ArrayList facturas;
	/// <element name="lineas_seleccion">Lines detailing the selection parameters. Begins 'SELECCIÓN:'
	/// or is null.</element>
	private ArrayList lineas_seleccion;
	/**
	 * Reused buffer for the address lines, cleared before each use.
	 */
	private StringBuilder address= new StringBuilder ();
	/**
	 * True only when LIQUIDACION equals 347; adds the quarter, transmission, rent and rest columns
	 * and makes countLines reserve room for quarters.
	 */
	private boolean liquidation;

	/// <element name="ConsumoTotal">Total consumption of the current IVA type</element>
	private BigDecimal ConsumoTotal= AppConstants.CERO;
	/// <element name="EfectivoTotal">Total cash of the current IVA type</element>
	private BigDecimal EfectivoTotal= AppConstants.CERO;
	
	/**
	 * Read from ConsumptionReport's assertion status, not this class's; when assertions are off,
	 * writeHeader ignores an unknown type instead of throwing.
	 */
	private static final boolean assertionsOff= !ConsumptionReport.class.desiredAssertionStatus (); 
	
	final ConsumptionReport owner;
	
	VatLedgerPage (ConsumptionReport owner, Rectangle bounds, Connection cnx, Row form)
	{	super (bounds);
		this.owner= owner;
			
		// Process parameters.
		startDate= form.getDate ("FECHAINI");
		endDate= form.getDate ("FECHAFIN");
		liquidation= ValueEquality.equalValues (
				Integer.valueOf (347), form.getValueByName ("LIQUIDACION"));
			
		// Without SELECCION, lineas_seleccion stays null and no selection block is printed.
		if (form.getBooleanByName ("SELECCION")) buildSelection (form);
		buildColumns (form);
		query= owner.createConsumptionQuery (cnx, form);
	}
	
	/*==================================================================
	 * 									buildSelection
	 *==================================================================
	 * Called from constructor.
	 */
	private void buildSelection (Row form)
	{	Object obj;
		
		// Each criterion that is set adds one line. The heading lines are inserted only at the
		// end, once it is known the list is not empty.
		lineas_seleccion= new ArrayList ();
		
		// Sujeto Pasivo
		if (null != (obj= form.getValueByName ("CONCOD")))
			lineas_seleccion.add (" Sujeto Pasivo:  "+ obj +"  "+ form.getValueByName ("CONNOM"));
		
		// Serie
		if (null != (obj= form.getValueByName ("SERIE")))
			lineas_seleccion.add ("         Serie:  "+ obj +"  "+ form.getValueByName ("SERIE_NOM"));

		// Fecha documento.
		XDate fdoc_ini= form.getDate ("FECHADOCINI");
		XDate fdoc_fin= form.getDate ("FECHADOCFIN");
		// With both dates this gives 'Fecha Doc. Ini:  d1  Fin:  d2'. With only the end date it
		// gives 'Fecha Doc. Fin:  d2'.
		if (fdoc_ini != null || fdoc_fin != null)
		{	StringBuilder linea= new StringBuilder ();
			if (fdoc_ini != null) linea.append ("Fecha Doc. Ini:  "+ fdoc_ini.getDMY() +"  ");
			if (fdoc_fin != null)
			{	if (fdoc_ini == null) linea.append ("Fecha Doc. ");
				linea.append ("Fin:  "+ fdoc_fin.getDMY ());
			}
			lineas_seleccion.add (linea.toString ());
		}
				
		// Liquidación.
		Integer simulacion= form.getInteger ("LIQUIDACION");
		if (simulacion != null)
			lineas_seleccion.add ("Simulación "+ simulacion);
	
		// Efectivo.
		obj= form.getStringByName ("EFECTIVO");
		// EFECTIVO must be null, F or C; any other string throws AssertionError.
		if (obj == null) lineas_seleccion.add ("Sin Efectivo");
		else if (obj.equals ("F")) lineas_seleccion.add ("Efectivo según Forma de Pago");
		else if (obj.equals ("C")) lineas_seleccion.add ("Efectivo según Cobros");
		else throw new AssertionError ();
			
		// Consumo (not for liquidation 347).
		if (simulacion == null || simulacion.intValue () != 347)
		{
			// Consumo Inicio:
			if (null != (obj= form.getValueByName ("CONSUMOINI")))
			{	String str= new DecimalFormatter (10, 2).format (obj);
				lineas_seleccion.add ("Consumo Inicio:  "+ str);
			}
			
			// Consumo Final:
			if (null != (obj= form.getValueByName ("CONSUMOFIN")))
			{	String str= new DecimalFormatter (10, 2).format (obj);
				lineas_seleccion.add ("   Consumo Fin:  "+ str);
			}
		}
		
		if (lineas_seleccion.isEmpty ())
			lineas_seleccion= null;
		else
		{	lineas_seleccion.add (0, "");
			// Inserting at index 0 twice, in reverse order, puts 'SELECCIÓN:' first, then a blank
			// line, then the criteria.
			lineas_seleccion.add (0, "SELECCIÓN:");
		}
	}

	/*====================================================================
	 * 									buildColumns
	 *====================================================================
	 * Called from constructor to set up table and report header.
	 */
	private void buildColumns (Row bufForm)
	{	DecimalFormatter f= new DecimalFormatter (10, 2);
		
		String text;
		// CONTIP picks the heading of the name column; a value other than null, C, P or A throws
		// AssertionError.
		String codcon= bufForm.getStringByName ("CONTIP");
		if (codcon == null) text= "Sujeto Pasivo";
		else if (codcon.equals ("C")) text= "Cliente";
		else if (codcon.equals ("P")) text= "Proveedor";
		else if (codcon.equals ("A")) text= "Acreedor";
		else throw new AssertionError ();
		
		StringBuilder str= new StringBuilder (owner.params.getSummaryLevel ());
		for (int i= 0; i < owner.params.getSummaryLevel (); ++i) str.append ('9');

		table= new ColumnTable (getSize (), FontStyles.VAR_9);
		// Detail columns use the bold variant only when invoices are listed too; the invoice
		// columns use the table's default font.
		FontStyles fuente= (bufForm.getBooleanByName ("FACTURAS"))?
			FontStyles.BOLD_VAR_9_SCALED_80: FontStyles.VAR_9_SCALED_80;
		table.addColumn ("NOMBRE", fuente, text, -4);
			table.addSpacerAtEnd ();
		
		text= "Domicilio";
		table.addColumn ("DOMICILIO", fuente, text, -7);
			table.addSpacerAtEnd ();

		// The '4T' sample text sizes the quarter-label column; the quarter columns sit between the
		// address and consumption columns.
		if (liquidation)
		{	table.addColumn ("TRI_NOMBRE", fuente, "", "4T");
				table.addSpacer (4);
			table.addColumn ("TRI_CONSUMO", fuente, "Trimestre", 
				new DecimalFormatter (8, 2));
				table.addSpacer (4);
		}
		
		table.addColumn ("CONSUMO", fuente, "Consumo", f);
			table.addSpacerAtEnd ();
		table.addColumn ("EFECTIVO", fuente, "Efectivo", f);
		
		if (liquidation)
		{	table.addSpacerAtEnd ();
			table.addColumn ("TRANSMISION", fuente, "Transmisión", f);
				table.addSpacerAtEnd ();
			table.addColumn ("ALQUILER", fuente, "Alquiler", f);
				table.addSpacerAtEnd ();
			table.addColumn ("RESTO", fuente, "Otros", f);
		}
		
		// Captured before the invoice columns are added; writeHeader underlines this group
		// separately from the invoice group.
		detail= table.getColumnOrder ();
		table.fitWidth ();

		if (bufForm.getBooleanByName ("FACTURAS"))
		{	// Columns under "consumo".
			// The invoice group is placed using the bounds of CONSUMO, so this must come after the
			// fitWidth call above has fixed them.
			Rectangle cons= table.getColumnBounds ("CONSUMO");
			DateFormatter ff= new DateFormatter ();

			table.addSpacer (cons.width);
			
			table.addColumn ("ANYO", "Año",	new TextFormatter (4));
				table.addSpacerAtEnd ();
			table.addColumn ("SERIE", "Serie", "WW");
				table.addSpacerAtEnd ();
			table.addColumn ("NUMERO", "Número", new TextFormatter (6));
				table.addSpacerAtEnd ();
			table.addColumn ("FECHAREG", "Fecha Registro", ff);
				table.addSpacerAtEnd ();
			table.addColumn ("DOCUMENTO", "Documento", -1);
				table.addSpacerAtEnd ();
			table.addColumn ("FECHADOC", "Fecha Documento", ff);
				table.addSpacerAtEnd ();
			table.addColumn ("IMPORTEFAC", "Importe",
				new DecimalFormatter (9, 2));
				
			facturas= table.getColumnOrder ();
				
			table.layoutColumns (0, cons.x + cons.width);
		}
		
		// Column for the total labels.
		table.addColumn ("TOTAL", fuente, -1, HAlign.RIGHT);
			table.addSpacerAtEnd ();		
		table.layoutColumns (0, table.getColumnBounds ("CONSUMO").x);
		
		// TEXTO carries the type heading, the date range and the selection lines.
		table.addColumn ("TEXTO", FontStyles.TEXT);
		table.fitWidth ();
	}
	
	/*==================================================================
	 * 										writeHeader
	 *==================================================================
	 * Called from pageAt for each page to render the header.
	 */
	private void writeHeader (ColumnTable t)
	{	String str= null;

		// The type is taken from the first pending row. It stays null on an empty query or after
		// the last row, and then no type heading is written.
		if (type == null && query.hasNext ())
			type= query.getString ("TIPO");
		
		if ("R".equals (type)) str= "IVA Repercutido";
		else if ("S".equals (type)) str= "IVA Soportado";
		else if (!assertionsOff && type != null) throw new AssertionError ();
		if (str != null) t.setColumnValue ("TEXTO", str);
		
		// startDate and endDate are used without null checks, so the form must supply FECHAINI and
		// FECHAFIN.
		t.setColumnText ("TEXTO", "Desde  "+ startDate.getDMY () +"  ");
		t.setColumnText ("TEXTO", "Hasta  "+ endDate.getDMY ());
		t.updateHeights ();
		t.updateHeights ();

		t.underlineGroup (detail);
		if (facturas != null) t.underlineGroup (facturas);
	}	
	
	/*=================================================================
	 *										countLines
	 *==================================================================
	 * Returns number of lines that will be required to render current query result
	 */
	private int countLines ()
	{	if (!query.hasNext ()) return (0);
		
		int uno= 1;
		int domicilio= 0;
		
		// Name column: 'nombre', 'nombrec', 'dnicif'.
		if (query.get ("NOMBREC") != null) uno++;
		if (query.get ("DNICIF") != null) uno++;
		
		// Address column: 'domicilio', 'cpostal+poblacion+provincia', 'pais'.
		if (query.get ("DOMICILIO") != null || query.get ("DOMICILIO2") != null)
			domicilio++;		
		if (query.get ("CPOSTAL") != null || query.get ("POBLACION") != null
		|| query.get ("PROVINCIA") != null)
			domicilio++;		
		if (query.get ("PAIS") != null) domicilio++;		
		
		if (liquidation)
		{	int n= 0;
			// In liquidation mode CONSUMO1 to CONSUMO4 must be non-null, since signum is called on
			// each.
			for (int trime= 1; trime <= 4; trime++) 
			if (query.getBigDecimal ("CONSUMO"+ trime).signum () != 0)
				n++;
			domicilio= Math.max (domicilio, n);
		}
		
		uno= 1 + Math.max (uno, domicilio);
		return (uno);
	}
	
	/*=================================================================
	 *											flushTotals
	 *=================================================================
	 * Prints the totals of the current IVA type and resets them for the next one.
	 */
	private void flushTotals (ColumnTable t)
	{	if (t.getMinX () > 0 && ConsumoTotal != null && facturas != null)
			t.updateHeights ();

		if (t.getMinX () > 0)
		{	if (ConsumoTotal != null) 
			{	t.setColumnValue ("TOTAL", "Total:");
				t.setColumnValue ("CONSUMO", ConsumoTotal);	
				t.setColumnValue ("EFECTIVO", EfectivoTotal);
				t.layoutAndUnderline ("CONSUMO", "EFECTIVO");
			}
			
			if (query.hasNext ())
			{	// Reset totals for the new type.
				// The next type comes from the pending row, which pageAt has not consumed.
				type= query.getString ("TIPO");
				ConsumoTotal= EfectivoTotal= AppConstants.CERO;
			}
			else
			{	// End of query.
				// Null totals make any later call skip printing, so the end-of-data totals are
				// printed only once even if more pages are requested.
				type= null;
				EfectivoTotal= null;
				ConsumoTotal= null;
			}
		}
	}
	
	/*====================================================================
	 * 										pageAt
	 *====================================================================
	 * Called once for each page to be written.
	 */
	@Override
	public PageFrame pageAt (int pageNo)
	{	PageFrame page= createElement ();
		// Each page works on a copy of the template. minx is measured after the header, so a page
		// that gets nothing beyond its header returns null.
		ColumnTable local= new ColumnTable (table);
		page.addChild (local);
		
		writeHeader (local);
		
		int minx= local.getMinX ();
		while (true)
		{	if (local.getMinX () <= 0 || !query.hasNext ())
				break;
		
			// Rows with ANYO set are invoice lines; they are not checked against the type and are
			// not added to the totals.
			if (query.get ("ANYO") != null)
				owner.fillCells (query, facturas, local);
			else
			{	// Detail of the sujeto pasivo.
				// The row with the new TIPO is not consumed here. It is read again on the next
				// page, whose header then shows the new type.
				if (!query.getString ("TIPO").equals (type))
				{	flushTotals (local);
					break;
				}
				
				// Not enough room left for this record.
				if (local.getMinX () < countLines ())
					break;
				
				if (facturas != null)
					local.underlineAllColumns ();
				
				BigDecimal consumo= query.getBigDecimal ("CONSUMO");
				// Later setColumnValue calls on NOMBRE and DOMICILIO fill the further lines that
				// countLines reserves for NOMBREC, DNICIF and the address parts.
				local.setColumnValue ("NOMBRE", query.get ("NOMBREF"));
				local.setColumnValue ("CONSUMO", consumo);
				local.setColumnValue ("EFECTIVO", query.get ("EFECTIVO"));
				
				if (liquidation)
				{	// Quarter columns.
					for (int ti= 1; ti <= 4; ti++)
					{	BigDecimal mi= query.getBigDecimal ("CONSUMO"+ ti);
						// Only non-zero quarters get a label and amount. For example, quarters 0,
						// 120.50, 0 and 30 print '2T 120.50' and '4T 30.00'.
						if (mi.signum () != 0)
						{	local.setColumnValue ("TRI_NOMBRE", ti +"T");
							local.setColumnValue ("TRI_CONSUMO", mi);
						}
					}
					
					BigDecimal mi= query.getBigDecimal ("TRANSMISION");
					BigDecimal alq= query.getBigDecimal ("ALQUILER");
					local.setColumnValue ("TRANSMISION", mi);
					local.setColumnValue ("ALQUILER", alq);
					// RESTO is the consumption left after transmission and rent, e.g. 1000 − (300
					// + 200) = 500. All three values must be non-null.
					local.setColumnValue ("RESTO", consumo.subtract (mi.add (alq)));
				}

				Object obj;
				if (null != (obj= query.get ("NOMBREC")))
					local.setColumnValue ("NOMBRE", obj);
				if (null != (obj= query.get ("DNICIF")))
					local.setColumnValue ("NOMBRE", obj);
								
				// address: 'domicilio', 'cpostal +poblacion +provincia', 'país'
				address.setLength (0);
				if (null != (obj= query.get ("DOMICILIO")))
					address.append (obj +"  ");
				if (null != (obj= query.get ("DOMICILIO2")))
					address.append (obj);
				if (address.length () > 0)
					local.setColumnValue ("DOMICILIO", address.toString ());
				
				// 'cp | población | provincia'
				address.setLength (0);
				if (null != (obj= query.get ("CPOSTAL")))
					address.append (obj +"  ");
				if (null != (obj= query.get ("POBLACION")))
					address.append (obj +"  ");
				// The three parts join as 'cp  town  -  province'. Only the province gets the dash
				// prefix.
				if (null != (obj= query.get ("PROVINCIA")))
					address.append ("-  "+ obj);
				if (address.length () > 0)
					local.setColumnValue ("DOMICILIO", address.toString ());
				
				// país
				if (null != (obj= query.get ("PAIS")))
					local.setColumnValue ("DOMICILIO", obj);
				
				if (facturas == null) local.updateHeights ();
				local.underlineAllColumns ();
								
				// Subtotals.
				ConsumoTotal= ConsumoTotal.add (consumo);
				EfectivoTotal= EfectivoTotal.add (query.getBigDecimal ("EFECTIVO"));
			}
			// The cursor advances only here, so every break above leaves the current row for the
			// next page.
			query.next ();
		}
		

		// At the end of data the totals are printed if room is left; otherwise they stay pending
		// for the next page.
		if (!query.hasNext ())
			flushTotals (local);

		// Selection lines.
		if (lineas_seleccion != null
		&& local.getMinX () > lineas_seleccion.size ())
		{	local.updateHeights ();
			for (String linea : (ArrayList<String>)lineas_seleccion)
				local.setColumnValue ("TEXTO", linea);
			local.updateHeights ();
			lineas_seleccion= null; // Printed only once.
		}
		
		return (local.getMinX () < minx? page: null);
	}
}
