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
		
		// Runs with the print flag false.
		query= owner.runRegisterQuery (cnx, form, false);
		type= owner.startExecution (form);
		// Issued invoices always use the surcharge label; received ones use it only when the VAT
		// parameters say IVA is deductible.
		boolean deducible= !type.equals ("IVASOP") || owner.config.getVatParams ().isDeductible ();
				
		String ivaname= (deducible ? "Recargo": "IVA no Deducible");

		addColumn ("Número");
		addColumn ("Fecha");
		addColumn ("Fecha Operación");
		// The header columns must match writeRow's order; received invoices add "Tipo Sujeto",
		// filled from CONTIP.
		if (type.equals ("IVASOP"))
		{	addColumn ("Tipo Sujeto");
			addColumn ("Sujeto");
			addColumn ("Nombre Sujeto");
		} else {
			addColumn ("Cliente");
			addColumn ("Nombre Cliente");
		}
		addColumn ("Documento");
		addColumn ("NIF");
		addColumn ("Registro");
		addColumn ("Base Imponible IVA");
		addColumn ("% IVA");
		addColumn ("Importe IVA");
		addColumn ("Base Imponible " + ivaname);
		addColumn ("% " + ivaname);
		addColumn ("Importe " + ivaname);
		addColumn ("Total");
		endRow ();
	}
	
	@Override
	public boolean writeRow () throws IOException
	{	if (!query.hasNext ()) return (false);
		
		writeValue (query.get ("NUMERO"));
		writeValue (query.get ("FECHA"));
		writeValue (query.get ("FECHAOPE"));
		if (type.equals ("IVASOP")) writeValue (query.get ("CONTIP"));
		writeValue (query.get ("CONCOD"));
		writeValue (query.get ("NOMBRE"));
		writeValue (query.get ("DOCUMENTO"));
		// NIF goes through getTaxId, so it may carry the country prefix.
		writeValue (owner.getTaxId (query));
		writeValue (query.get ("CODIGO"));
		writeValue (query.get ("IVABIM"));
		writeValue (query.get ("IVAPOR"));
		writeValue (query.get ("IVAIMP"));
		writeValue (query.get ("RECBIM"));
		writeValue (query.get ("RECPOR"));
		writeValue (query.get ("RECIMP"));
		writeValue (query.get ("TOTAL"));

		endRow ();
		query.next ();
	
		return (true);
	}
}
