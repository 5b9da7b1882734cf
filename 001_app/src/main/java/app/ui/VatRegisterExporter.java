/*
 * Exports the VAT register as rows of cells. The constructor runs the register query with print
 * set to false and writes one header row. Each nextRow call writes the current record and advances
 * the query, returning false once no rows remain. Received-invoice registers (IVASOP) get an extra
 * subject-type column.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

/// <remarks>
/// Export of the vat-register rows.
/// </remarks>
class VatRegisterExporter extends RowSource
{	/**
	 * @element query Query 'CALL INF_IVA_REGISTRO (?,?,?,?)'
	 */
	private SQLQuery query;
	private String type;
	final VatRegisterReport owner;
	
	VatRegisterExporter (VatRegisterReport owner, PrintContext cxt, Connection cnx, Row form)
		throws IOException
	{	super (cxt);
		this.owner= owner;
		
		query= owner.runRegisterQuery (cnx, form, false);
		type= owner.getRegisterType (form);
		// Example: IVAREP is always deducible, giving 'Recargo'. IVASOP without equivalence
		// surcharge gives 'IVA no Deducible' in the last three headings.
		boolean deducible= !type.equals ("IVASOP") || owner.config.getVatParams ().isEquivalenceSurcharge ();
				
		String ivaname= (deducible ? "Recargo": "IVA no Deducible");

		addCell ("Número");
		addCell ("Fecha");
		addCell ("Fecha Operación");
		if (type.equals ("IVASOP"))
		{	addCell ("Tipo Sujeto");
			addCell ("Sujeto");
			addCell ("Nombre Sujeto");
		} else {
			addCell ("Cliente");
			addCell ("Nombre Cliente");
		}
		addCell ("Documento");
		addCell ("NIF");
		addCell ("Registro");
		addCell ("Base Imponible IVA");
		addCell ("% IVA");
		addCell ("Importe IVA");
		addCell ("Base Imponible " + ivaname);
		addCell ("% " + ivaname);
		addCell ("Importe " + ivaname);
		addCell ("Total");
		endRow ();
	}
	
	@Override
	public boolean nextRow () throws IOException
	{	if (!query.hasNext ()) return (false);
		
		addCell (query.get ("NUMERO"));
		addCell (query.get ("FECHA"));
		addCell (query.get ("FECHAOPE"));
		// The CONTIP cell exists only for IVASOP, matching the extra 'Tipo Sujeto' header, so data
		// cells stay aligned with the headings.
		if (type.equals ("IVASOP")) addCell (query.get ("CONTIP"));
		addCell (query.get ("CONCOD"));
		addCell (query.get ("NOMBRE"));
		addCell (query.get ("DOCUMENTO"));
		addCell (owner.getTaxId (query));
		addCell (query.get ("CODIGO"));
		addCell (query.get ("IVABIM"));
		addCell (query.get ("IVAPOR"));
		addCell (query.get ("IVAIMP"));
		addCell (query.get ("RECBIM"));
		addCell (query.get ("RECPOR"));
		addCell (query.get ("RECIMP"));
		addCell (query.get ("TOTAL"));

		endRow ();
		query.next ();
	
		return (true);
	}
}
