/*
 * Payments window that builds a PaymentsForm using the AccountingParams given. buildTable returns
 * the PAGOS lookup, sorted by contact, due date and code, showing related contact and
 * payment-method names plus two computed columns.
 */
package app.ui;

public class PagosFrame extends CurrencyFrame {
	AccountingParams empresa;

	public PagosFrame(Application mainFrame, AccountingParams empresa) {
		super(mainFrame);
		setResizable(true);
		this.empresa = empresa;
		new PaymentsForm(this).buildLayout();
	}

	public static LookupDialog buildTable(Application mainFrame, AccountingParams empresa) {
		String orderColumns = "CONTIP,CONCOD,FECHAVEN,CODIGO";
		LookupDialog table = new LookupDialog(mainFrame, "Pagos", "PAGOS", "CODIGO");
		table.addKeyColumn("CONTIP", "", 1, orderColumns);
		// The CONCOD column takes its size argument from empresa.getSummaryLevel().
		table.addColumn("CONCOD", "", empresa.getSummaryLevel(), orderColumns);
		table.addRelatedColumn("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS X");
		table.addLookupNumericColumn("X.NOMBREF", "Sujeto Pasivo", 20);
		table.addColumnLabeled("FECHAVEN", "Vencimiento", "FECHAVEN,CONTIP,CONCOD,CODIGO");
		table.addLookupNumericColumn("DOCUMENTO", "Documento", 12);
		// SITUACION is set as key just before the Sit. column, whose SituacionLabelFormatter reads
		// that value from each row.
		table.setKey("SITUACION");
		table.addColumnWithFormat("Sit.", 3, new SituacionLabelFormatter());
		table.addNumericColumn("FORMAPAGO", "", 2);
		table.addRelatedColumn("FORMAPAGO", "CODIGO", "FORMASPAGO");
		table.addLookupNumericColumn("FORMASPAGO.NOMBRE", "Forma Pago", 12);
		// CAMBIO and IMPORTE are set the same way just before the Importe column, whose
		// ImporteCalculator multiplies them.
		table.setKey("CAMBIO");
		table.setKey("IMPORTE");
		table.addSizedColumnWithFormat("Importe", 8, 2, new ImporteCalculator());
		table.addAdvancedSearch("CONTIP,CONCOD,X.NOMBREF", "TIPO,CODIGO,NOMBREF", mainFrame.getSearchDialog("CONTACTOS"), new Object[0]);
		return table;
	}
}
