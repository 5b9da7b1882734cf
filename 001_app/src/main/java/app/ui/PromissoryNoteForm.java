/*
 * Read-only grid of the TALONARIO promissory notes under the direct debit shown by
 * DirectDebitForm, its master. Rows use a seven-column key, and printing runs the TALONARIO
 * report.
 */
package app.ui;

class PromissoryNoteForm extends TableLookupForm {
	final DirectDebitList parent;

	PromissoryNoteForm(DirectDebitList main) {
		super(main, "TALONARIO", "Pagarés");
		parent = main;

		setInsertAction(false);
		setSaveAction(false);
		setDeleteAction(false);
		setChangeKeyAction(false);
		setPrintEnabled(true);

		setupColumns();
	}

	private void setupColumns() {
		Row record = getRecord();

		record.addColumn("DOMPAGO");
		record.addColumn("CONTIP");
		record.addColumn("CONCOD");
		record.addColumn("TIPO");
		record.addColumn("BANCO");
		record.addColumn("SERIE");
		record.addColumn("NUMERO");

		String keys = "DOMPAGO,CONTIP,CONCOD,TIPO,BANCO,SERIE,NUMERO";
		setKeyColumns(keys);
		// Reads parent.directDebitForm during construction to make it the master.
		setMaster(parent.directDebitForm);

		BrowsePanel grid = createTable(11);
		grid.addChoiceField("CONTIP", "T", 1, keys);
		grid.addField("CONCOD", "Código", parent.model.getSummaryLevel(), keys);
		// Joins contact type and code to CONTACTOS on TIPO and CODIGO, so the next column can show
		// the name.
		grid.addFilter("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS");
		grid.addWideField("CONTACTOS.NOMBREF", "Nombre", 32);
		grid.addBooleanField("FECHAVEN", "Vencimiento");
		grid.addLookupField("Documento", 13, new PromissoryNoteLabel(this));
		grid.addRangeField("IMPORTE", "Importe", 9, 2);
		// FCARGO is added so ChargeFlagFormat can test it for the C column.
		grid.addColumn("FCARGO");
		grid.addLookupField("C", 1, new ChargeFlagFormat(this));
	}

	@Override
	public void printRecord() {
		getApplication().runReport("TALONARIO", getRecord());
	}
}
