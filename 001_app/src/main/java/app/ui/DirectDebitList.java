/*
 * Window that keeps the accounting parameters and creates a direct-debit form and a
 * promissory-note form with itself as parent, then calls layoutContent on the direct-debit form. A
 * static builder separately defines the lookup over DOMPAGOS.
 */
package app.ui;

public class DirectDebitList extends FormWindow {
	AccountingParams model;
	DirectDebitForm directDebitForm;
	PromissoryNoteForm promissoryNoteForm;

	public DirectDebitList(Application application, AccountingParams dataModel) {
		super(application);
		setResizable(true);
		// model is assigned before the two forms are created, so anything they read from this
		// window during construction finds it set.
		model = dataModel;
		directDebitForm = new DirectDebitForm(this);
		promissoryNoteForm = new PromissoryNoteForm(this);
		directDebitForm.layoutContent();
	}

	/**
	 * Static, so it needs no window: the lookup shows number, date, bank and total, and X.NOMBREF
	 * is read through the aliases B and X introduced by the two related-column calls below.
	 */
	public static LookupDialog buildTable(Application application, AccountingParams dataModel) {
		LookupDialog catalog = new LookupDialog(application, "Domiciliaciones de Pagos", "DOMPAGOS", "CODIGO");

		catalog.addColumn("CODIGO",   "Nº", 6, "CODIGO");
		catalog.addColumnLabel("FECHA",    "Fecha");
		// The bank column width follows the summary level of the accounting parameters.
		catalog.addColumn("BANCO",    "", dataModel.getSummaryLevel(), "BANCO,CODIGO");

		catalog.addRelatedColumn("BANCO",   "CODIGO", "BANCOS B");
		catalog.addRelatedColumn("B.TIPO,BANCO",    "TIPO,CODIGO", "CONTACTOS X");
		catalog.addLookupNumericColumn("X.NOMBREF", "Bancos", 30);

		catalog.addSizedColumn ("TOTAL",   "Total", 9, 2);

		catalog.setKey("B.TIPO");

		// The three catalog columns map in order to TIPO, CODIGO and NOMBREF of the BancosRiesgos
		// search dialog.
		catalog.addAdvancedSearch("B.TIPO,BANCO,X.NOMBREF", "TIPO,CODIGO,NOMBREF", application.getSearchDialog("BancosRiesgos"));

		return catalog;
	}
}
