/*
 * Shows the PAGOSTAL rows of the current cheque in a table built by createTable(5), joined to
 * PAGOS and FORMASPAGO. Save, print, search and reload are turned off, and the Importe column is
 * computed by PagoImporteCalculator.
 */
package app.ui;

class PagosDetailPage extends TableLookupForm {

	final ChequesWindow parent;

	PagosDetailPage(ChequesWindow parent) {
		super (parent, "PAGOSTAL", null);
		this.parent = parent;

		Row record = getRecord();
		record.addColumn("TIPO");
		record.addColumn("BANCO");
		record.addColumn("SERIE");
		record.addColumn("NUMERO");
		record.addColumn("PAGO");

		setOrderBy("TIPO,BANCO,SERIE,NUMERO,PAGO");
		// The record's key columns match the master's key, and talonarioPage must already exist
		// when this runs.
		linkParent(parent.talonarioPage);
		setSaveAction(false);
		setPrintEnabled(false);
		setSearchEnabled(false);
		setReloadAction(false);

		BrowsePanel browse = createTable(5);
		browse.addFilter("PAGO", "CODIGO", "PAGOS");
		browse.addBooleanField("PAGOS.FECHAVEN", "Vencimiento", "TIPO,BANCO,SERIE,NUMERO,PAGO");
		browse.addChoiceField("PAGOS.DOCUMENTO", "Documento", 20);
		browse.addField("PAGOS.FORMAPAGO", "", 2);
		browse.addFilter("PAGOS.FORMAPAGO", "CODIGO", "FORMASPAGO");
		browse.addWideField("FORMASPAGO.NOMBRE", "Forma de pago", 30);
		// IMPORTE and CAMBIO are loaded so the calculator can read them from each row.
		browse.addColumn("PAGOS.IMPORTE");
		browse.addColumn("PAGOS.CAMBIO");
		browse.addRangeLookupField("Importe", 9, 2, new PagoImporteCalculator(this, parent));
	}

}
