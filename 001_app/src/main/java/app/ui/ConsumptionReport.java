package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.util.XArray;

/**
 * Consumption report. createQuery has INF_IVA_CONSUMOS build the consumptions from the filters;
 * the printed page (VatLedgerPage) and the export (ConsumptionReportPage) read them back through
 * createConsumptionQuery.
 */
public class ConsumptionReport extends ReportBase {
	AccountingParams params;
	TypeFilterPanel clientTypes;

	public ConsumptionReport(Application mainFrame, AccountingParams schema) {
		super(mainFrame, "Informe de Consumos");

		this.params = schema;
		clientTypes = new TypeFilterPanel(mainFrame);
		clientTypes.removeRow(8);
		clientTypes.setValue("TIPOSCLI");

		new ConsumptionParamsDialog(this);
	}

	@Override
	public PageSource createPage(Rectangle size, Connection conn, Row params) {
		return new VatLedgerPage(this, size, conn, params);
	}

	@Override
	public PageSource createTextPage(
	Rectangle size, Connection conn, Row params) {
		// A null CONTIP means no contact type. Any value other than C, P or A throws, so the
		// dialog's combo codes must match.
		Object tipo = params.getValueByName("CONTIP");
		String stipo;
		if (tipo == null)
			stipo = " de IVA";
		else if (tipo.equals("C"))
			stipo = " de Clientes";
		else if (tipo.equals("P"))
			stipo = " de Proveedores";
		else if (tipo.equals("A"))
			stipo = " de Acreedores";
		else
			throw new AssertionError();
		return new ReportPage(this, size, getTitle() + stipo);
	}

	@Override
	public RowSource createExport(PrintContext export,
	Connection conn, Row params) throws IOException {
		return new ConsumptionReportPage(this, export, conn, params);
	}

	@Override
	public SQLQuery createQuery(Connection conn, Row params) {
		// The procedure gets all filters as one array argument. Element order is the contract with
		// INF_IVA_CONSUMOS, so keep additions and reordering in step with it.
		XArray list = new XArray();
		list.add(params.getValueByName("FECHAINI"));
		list.add(params.getValueByName("FECHAFIN"));
		list.add(params.getValueByName("CONTIP"));
		list.add(params.getValueByName("CONCOD"));
		list.add(params.getValueByName("SERIE"));
		list.add(params.getValueByName("FECHADOCINI"));
		list.add(params.getValueByName("FECHADOCFIN"));
		list.add(params.getValueByName("LIQUIDACION"));
		list.add(params.getValueByName("EFECTIVO"));
		list.add(params.getValueByName("FACTURAS"));
		// The client type selection and the full item list go last.
		list.add(clientTypes.getSelection());
		list.add(clientTypes.getItems());

		SQLQuery query = new SQLQuery(conn, "CALL INF_IVA_CONSUMOS (?)");
		query.set(1, list);
		return query;
	}

	/**
	 * Read-back query of the page and the export. With a four-item array (settlement, consumption
	 * range, invoice detail) the procedure returns what the twelve-item call of createQuery built.
	 * It runs the query here, unlike createQuery.
	 */
	final SQLQuery createConsumptionQuery(Connection conn, Row params) {
		XArray list = new XArray();
		list.add(params.getValueByName("LIQUIDACION"));
		list.add(params.getValueByName("CONSUMOINI"));
		list.add(params.getValueByName("CONSUMOFIN"));
		list.add(params.getValueByName("FACTURAS"));

		SQLQuery query = new SQLQuery(conn, "CALL INF_IVA_CONSUMOS (?)");
		query.set(1, list);
		query.run();
		return query;
	}
}
