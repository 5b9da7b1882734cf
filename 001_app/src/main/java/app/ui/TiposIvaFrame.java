/*
 * Window for VAT rate types. buildTable returns an IVATIPOS lookup with code, percentage and
 * surcharge columns.
 */
package app.ui;

public class TiposIvaFrame extends FormWindow {
	private AccountingParams empresa;
	int decimales;

	public TiposIvaFrame(Application mainFrame, AccountingParams empresa) {
		super(mainFrame);
		setFrameIcon(Icons.configureIcon);
		this.empresa = empresa;

		// Set before TiposIvaPanel is built, because its constructor passes frame.decimales to
		// each of the six account fields.
		decimales = this.empresa.getMovementLevel();
		new TiposIvaPanel(this);
	}

	public static LookupDialog buildTable(Application mainFrame) {
		LookupDialog table = new LookupDialog(mainFrame, "Tipos de IVA", "IVATIPOS", "CODIGO");
		table.addColumn("CODIGO", "Cód.", 4, "CODIGO");
		table.addSizedColumn("PORCENT", "Porcent.", 4, 2);
		table.addSizedColumn("REQUIV", "R.Equiv.", 4, 2);
		return table;
	}
}
