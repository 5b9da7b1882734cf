/*
 * Window for representatives. It creates a RepresentantesPage through the overridable
 * createDetailPage, then has the page lay out its tabs. It also offers a static lookup over
 * CONTACTOS related to REPRESENTANTES and printing of all records through a report.
 */
package app.ui;

@SuppressWarnings("serial")
public class RepresentantesWindow extends ContactFormWindow {

	private RepresentantesPage detailPage;

	public RepresentantesWindow(Application mainFrame, AccountingParams en, boolean showFdc) {
		super(mainFrame, en);
		setExportEnabled(true);
		// With showFdc false, detailPage stays null until createDataForm and finishDataForm are called.
		if (showFdc) {
			createDataForm();
			finishDataForm();
		}
	}

	public RepresentantesWindow(Application mainFrame, AccountingParams en) {
		this (mainFrame, en, true);
	}

	protected void createDataForm() {
		detailPage = createDetailPage();
	}

	protected void finishDataForm() {
		// Needs createDataForm to have run first, or detailPage is null here.
		detailPage.buildExtraFields();
	}

	/**
	 * A subclass can return its own page. This default builds one with addToWindow true, so its
	 * query is configured.
	 */
	protected RepresentantesPage createDetailPage() {
		return new RepresentantesPage(this, true);
	}

	public static LookupDialog buildQuery(Application mainFrame, AccountingParams en) {
		LookupDialog lookup = new RepresentantesTable(
				mainFrame, "Representantes", "CONTACTOS", "TIPO,CODIGO", 1);
		lookup.addColumn("CODIGO", " C\u00F3digo ", en.getSummaryLevel(), "TIPO,CODIGO");
		lookup.addLookupColumn("NOMBREF", "Nombre Fiscal", 30 , "TIPO,NOMBREF,CODIGO");
		lookup.addLookupColumn("NOMBREC", "Nombre Comercial", 30 , "TIPO,NOMBREC,CODIGO");
		lookup.addLookupColumn("DNICIF", "NIF", 9, "TIPO,DNICIF,CODIGO");
		lookup.addRelatedColumn("TIPO,CODIGO", "TIPO,CODIGO", "REPRESENTANTES");
		return lookup;
	}

	@Override
	public void printRecords() {
		getOwnerWindow().runReport("FichasRepresentantes", params);
	}

}
