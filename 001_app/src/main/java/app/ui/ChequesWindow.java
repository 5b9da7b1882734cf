/*
 * Builds the cheque and promissory-note window: a TalonarioPage as master and two detail pages
 * linked to it, plus a static lookup dialog over TALONARIO for finding records. The detail pages
 * are created after talonarioPage because each links to it in its constructor. buildPanel runs
 * after both because it places their tables in its tabs.
 */
package app.ui;

@SuppressWarnings("serial")
public class ChequesWindow extends FormWindow {

	AccountingParams en;
	TalonarioPage talonarioPage;
	PagosDetailPage cobrosPage;	// pagos a acreedores/proveedores
	CobrosDetailPage pagosPage;	// cobros de clientes

	public ChequesWindow(Application mainFrame, AccountingParams en) {
		super(mainFrame);
		setResizable(true);
		this.en = en;
		talonarioPage = new TalonarioPage(this);
		cobrosPage = new PagosDetailPage(this);
		pagosPage = new CobrosDetailPage(this);

		talonarioPage.buildPanel();
		talonarioPage.setRedirectForm((DataForm) null);
	}

	public static LookupDialog buildQuery(Application mainFrame, AccountingParams en) {
		// This is the key order. Each column's sort string either starts with it or ends with it
		// as a tiebreak.
		final String orderBy = "TIPO,BANCO,SERIE,NUMERO";
		LookupDialog lookup = new LookupDialog(mainFrame,
				"Cheques y Pagar\u00E9s",
				"TALONARIO",
				orderBy);
		lookup.addKeyColumn("TIPO", "T", 1, orderBy);
		lookup.addColumn("BANCO", "", en.getSummaryLevel(), orderBy);
		lookup.addRelatedColumn("BANCO", "CODIGO", "BANCOS B");
		lookup.setKey("B.TIPO");
		lookup.addRelatedColumn("B.TIPO,BANCO", "TIPO,CODIGO", "CONTACTOS X");
		lookup.addLookupNumericColumn("X.NOMBREF", "Banco", 8);
		lookup.addKeyColumn("SERIE", "Serie", 4, orderBy);
		lookup.addColumn("NUMERO", "N\u00FAmero", 8, orderBy);
		// Sorting by subject (CONTIP, CONCOD) lists the latest due dates first for each contact,
		// then falls back to the key order.
		lookup.addKeyColumn("CONTIP", "", 1, "CONTIP,CONCOD,FECHAVEN DESC," + orderBy);
		lookup.addColumn("CONCOD", "", en.getSummaryLevel(), "CONTIP,CONCOD,FECHAVEN DESC,"+orderBy);
		lookup.addRelatedColumn("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS S");
		lookup.addLookupNumericColumn("S.NOMBREF", "Sujeto Pasivo", 15);
		lookup.addColumnLabeled("FECHAVEN", "Vencimiento", "FECHAVEN DESC," + orderBy);
		lookup.addSizedColumn("IMPORTE", "Importe", 9, 2);
		lookup.setKey("FCARGO");
		// Column C shows X when FCARGO has a value and is blank when it is null.
		lookup.addColumnWithFormat("C", 1, new FcargoTitleFormatter());
		// Each advanced search fills three lookup columns from a contact search dialog: this one
		// by bank, the next one by subject.
		lookup.addAdvancedSearch(
				"B.TIPO,BANCO,X.NOMBREF",
				"TIPO,CODIGO,NOMBREF",
				mainFrame.getSearchDialog("ContactosPorTipo"),
				new Object[0]);
		lookup.addAdvancedSearch(
				"CONTIP,CONCOD,S.NOMBREF",
				"TIPO,CODIGO,NOMBREF",
				mainFrame.getSearchDialog("CONTACTOS"),
				new Object[0]);
		return lookup;
	}

}
