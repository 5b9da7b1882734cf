/*
 * Opens its options dialog on construction and, once the form is filled, supplies a
 * DeferredVatPage for the table body and a ReportPage whose title depends on the TIPO choice.
 */
package app.ui;

import java.awt.Rectangle;
import java.sql.Connection;

/// <remarks>
/// Listing of deferred IVA, either <b>repercutido</b> or <b>soportado</b>.
/// </remarks>
public class DeferredVatReport extends ReportBase
{	AccountingParams config;
	
	public DeferredVatReport (Application app, AccountingParams config)
	{	super (app, "Listado de IVA Diferido");
		this.config= config;
		new DeferredVatOptionsDialog (this);
	}

	@Override
	public PageSource createPage (Rectangle bounds, Connection cnx, Row form)
	{	return new DeferredVatPage (this, bounds, cnx, form);
	}
	
	@Override
	public PageSource createTextPage (Rectangle bounds, Connection cnx, Row form)
	{	String title;
		Object tipo= form.getValueByName ("TIPO");
		// A null or unknown TIPO falls through both equals checks to the AssertionError.
		if ("IVAREP".equals (tipo))
			title= "Listado de IVA Diferido Repercutido";
		else if ("IVASOP".equals (tipo))
			title= "Listado de IVA Diferido Soportado";
		else
			throw new AssertionError ();
		return new ReportPage (this, bounds, title);
	}
}
