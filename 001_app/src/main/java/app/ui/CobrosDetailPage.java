/*
 * Shows the COBROSTAL rows of the current cheque in a table built by createTable(5), joined to
 * COBROS and FORMASPAGO. Save, print, search and reload are turned off, and the Importe column is
 * computed by CobroImporteCalculator.
 */
package app.ui;

class CobrosDetailPage extends TableLookupForm {

	final ChequesWindow parent;

	CobrosDetailPage(ChequesWindow parent) {
		super (parent, "COBROSTAL", null);
		this.parent = parent;

		Row record = getRecord();
		record.addColumn("TIPO");
		record.addColumn("BANCO");
		record.addColumn("SERIE");
		record.addColumn("NUMERO");
		record.addColumn("COBRO");

		setOrderBy("TIPO,BANCO,SERIE,NUMERO,COBRO");
		// The record's columns TIPO, BANCO, SERIE and NUMERO match the master's key, and
		// talonarioPage must already exist when this runs.
		linkParent(parent.talonarioPage);
		setSaveAction(false);
		setPrintEnabled(false);
		setSearchEnabled(false);
		setReloadAction(false);

		BrowsePanel browse = createTable(5);
		browse.addFilter("COBRO", "CODIGO", "COBROS");
		browse.addBooleanField("COBROS.FECHAVEN", "Vencimiento", "TIPO,BANCO,SERIE,NUMERO,COBRO");
		browse.addChoiceField("COBROS.DOCUMENTO", "Documento", 20);
		browse.addField("COBROS.FORMAPAGO", "", 2);
		browse.addFilter("COBROS.FORMAPAGO", "CODIGO", "FORMASPAGO");
		browse.addWideField("FORMASPAGO.NOMBRE", "Forma de pago", 30);
		// IMPORTE and CAMBIO are loaded so the calculator can read them from each row.
		browse.addColumn("COBROS.IMPORTE");
		browse.addColumn("COBROS.CAMBIO");
		browse.addRangeLookupField("Importe", 9, 2, new CobroImporteCalculator(this, parent));
	}

}
