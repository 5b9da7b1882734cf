/*
 * Balance report that offers three outputs from one parameter row. It can build a paged
 * BalanceReportPage, a text page from the row's TITULO, FECHAINF, PAGINI and MARGENIZQ, or a
 * BalanceExportWriter export. runQuery binds the seven INF_BALANCE parameters in placeholder order
 * and returns the query already run.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

public class OfficialBalancesReport extends ReportBase {
	AccountingParams params;

	public OfficialBalancesReport(Application frame,AccountingParams params) {
		super(frame,"Balances Oficiales");
		this.params=params;
		new BalanceParamsPanel(this);
	}

	@Override
	public PageSource createPage(Rectangle bounds,Connection connection,
		Row row) {
		return new BalanceReportPage(this,bounds,connection,row);
	}

	@Override
	public PageSource createTextPage(Rectangle bounds,Connection connection,
		Row row) {
		return new ReportPage(this,bounds,row.getStringByName("TITULO"),
			row.getDate("FECHAINF"),row.getIntByName("PAGINI"),
			row.getIntByName("MARGENIZQ"));
	}

	@Override
	public RowSource createExport(PrintContext context,Connection connection,
		Row row) throws IOException {
		return new BalanceExportWriter(this,context,connection,row);
	}

	/**
	 * Each call opens a new query on the given connection and returns it after run(), so callers
	 * read rows from it directly.
	 */
	final SQLQuery runQuery(Connection connection,Row params) {
		int paramIndex=1;
		SQLQuery sqlQuery=new SQLQuery(connection,
			"CALL INF_BALANCE (?,?,?,?,?,?,?)");
		sqlQuery.set(paramIndex++,params.getValueByName("BALANCE"));
		sqlQuery.set(paramIndex++,params.getValueByName("FECHAINI"));
		sqlQuery.set(paramIndex++,params.getValueByName("FECHAFIN"));
		sqlQuery.set(paramIndex++,params.getValueByName("DESGLOSE"));
		sqlQuery.set(paramIndex++,params.getValueByName("AMORTIZ"));
		sqlQuery.set(paramIndex++,params.getValueByName("CONSOLIDAR"));
		sqlQuery.set(paramIndex++,params.getValueByName("ANTERIORES"));
		sqlQuery.run();
		return sqlQuery;
	}
}
