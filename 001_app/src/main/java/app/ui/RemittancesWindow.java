package app.ui;

/** Window that allows to manage remittances.
 * It is composed of a main list and two panels for edition
 * of remittance details.
 * @see RemesaPage
 * @see RemittanceEffectsEditor
 */

public class RemittancesWindow extends FormWindow {

	/*-------------------------------------------------*\
	| Constructor										  |
	\*-------------------------------------------------*/
	public RemittancesWindow(
		Application mainFrame, AccountingParams params) {
		super(mainFrame);
		setResizable(true);
		// config is set before the panels, because RemittanceEffectsEditor reads its summary
		// level.
		config = params;
		// receiptsPanel must exist before effectsPanel, whose constructor links to it.
		receiptsPanel = new RemesaPage(this);
		effectsPanel = new RemittanceEffectsEditor(this);

		// buildPanel runs only after both panels exist.
		receiptsPanel.buildPanel();
	}

	/**
	 * Crea un objeto del tipo {@link LookupDialog} que contendrá el listado de las remesas dadas de alta.
	 * 
	 * @param mainFrame es el objeto del tipo {@code Application} de la aplicación.
	 * @param params es el objeto del tipo {@code AccountingParams} del que se toma el nivel de resumen.
	 * @return devuelve un objeto del tipo {@code LookupDialog} con el listado.
	 */

	public static LookupDialog createRemittancesList(Application mainFrame,
		AccountingParams params) {

		LookupDialog list = new LookupDialog(mainFrame, "Remesas", "REMESAS", "CODIGO");

		list.addColumn("CODIGO","Nº", 6, "CODIGO");
		list.addColumnLabel("FECHA", "Fecha");
		list.addColumn("BANCO", "", params.getSummaryLevel(), "BANCO,CODIGO");
		list.addRelatedColumn("BANCO", "CODIGO", "BANCOS B");
		list.addRelatedColumn("B.TIPO,BANCO", "TIPO,CODIGO", "CONTACTOS X");
		list.addLookupNumericColumn("X.NOMBREF", "Bancos", 30);
		list.addKeyNumericColumn("TIPO", "T", 1);
		// The three totals are registered here; RemittanceTotalFunction and RemittanceMarkFunction
		// read them from each row.
		list.setKey("TOTALC");
		list.setKey("TOTPAG");
		list.setKey("TOTIMP");
		// Total is the sum of the three, for example 100.00 + 20.00 + 5.50 = 125.50. The mark
		// column shows X when TOTALC is non-zero.
		list.addSizedColumnWithFormat("Total", 9, 2, new RemittanceTotalFunction());
		list.addColumnWithFormat("", 1, new RemittanceMarkFunction());

		list.setKey("B.TIPO");
		list.addAdvancedSearch(
			"B.TIPO,BANCO,X.NOMBREF", "TIPO,CODIGO,NOMBREF",
			mainFrame.getSearchDialog("BancosRiesgos"), new Object[0]);
		
		return list;
	}

	/*-------------------------------------------------*\
	| Properties										  |
	\*-------------------------------------------------*/
	AccountingParams config;
	RemesaPage receiptsPanel;
	RemittanceEffectsEditor effectsPanel;
}
