/*
 * Holds the receipts window and, through createReceiptsList, the lookup list over RECIBOS. The
 * constructor stores the accounting parameters in config before it builds the ReceiptEditor, which
 * reads owner.config for the client field width and adds its layout to this window. The list joins
 * CLIENTES, CONTACTOS and MONEDAS to show the client name and currency symbol, and offers an
 * advanced search over contacts by type.
 */
package app.ui;

/** 
 * Window that allows management of receipts.
 * It is composed of a main list and the {@link ReceiptEditor} form.
 */

public class ReceiptsWindow extends FormWindow {

	/*-------------------------------------------------*\
	| Constructor										|
	\*-------------------------------------------------*/
	public ReceiptsWindow(
		Application mainFrame, AccountingParams params) {
		super(mainFrame);
		config = params;
		// The editor is not kept in a field; it places its own panel on this window while it is
		// built.
		new ReceiptEditor(this);
	}

	/*-------------------------------------------------*\
	| Public Static Methods							   |
	\*-------------------------------------------------*/
	public static LookupDialog createReceiptsList(Application mainFrame,
		AccountingParams params)
	{
		LookupDialog list = new LookupDialog(mainFrame, "Recibos", "RECIBOS", "CODIGO");

		list.addKeyColumn("DOCUMENTO", "Documento", 20, "DOCUMENTO,CODIGO");
		// Year, series and number pass the same sortColumns list, so those three columns share one
		// list that ends with FECHAVEN and CODIGO.
		String sortColumns = "ANYO,SERIE,NUMERO,FECHAVEN,CODIGO";
		list.addColumn("ANYO", "Año", 4, sortColumns);
		list.addKeyColumn("SERIE", "S", 2, sortColumns);
		list.addColumn("NUMERO", "Nº", 6, sortColumns);

		list.addColumn("CLIENTE", "", params.getSummaryLevel(), "CLIENTE,FECHAVEN,CODIGO");
		list.addRelatedColumn("CLIENTE", "CODIGO", "CLIENTES C");
		// The contact name is reached through alias C for the client and X for the contact, joined
		// on the client's type and code.
		list.addRelatedColumn("C.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS X");
		list.addLookupNumericColumn("X.NOMBREF", "Cliente", 20);

		list.addColumnLabel("FECHAVEN", "Vencimiento");
		list.addSizedColumn("IMPORTE", "Importe", 9, 2);
		list.addRelatedColumn("C.MONEDA", "CODIGO", "MONEDAS");
		list.addKeyNumericColumn("MONEDAS.SIMBOLO", "", 3);

		list.setKey("C.TIPO");
		list.addAdvancedSearch(
			"C.TIPO,CLIENTE,X.NOMBREF", "TIPO,CODIGO,NOMBREF", 
			mainFrame.getSearchDialog("ContactosPorTipo"), new Object[0]);

		return list;
	}

	/*-------------------------------------------------*\
	| Properties										  |
	\*-------------------------------------------------*/
	AccountingParams config;
}
