/*
 * Forecast report entry point: the constructor opens its parameter dialog, and createPage builds
 * an AmortizCalcPage from the row of chosen parameters.
 */
package app.ui;

import java.awt.Rectangle;
import java.sql.Connection;

public class AmortizForecastReport extends ReportBase {
	AccountingParams params;

	public AmortizForecastReport(Application frame,AccountingParams params) {
		super(frame,"Listado de Previsi\u00f3n de Amortizaci\u00f3n");
		this.params=params;
		new AmortizForecastDialog(this);
	}

	@Override
	public PageSource createPage(Rectangle pageSize,Connection connection,
		Row row) {
		return new AmortizCalcPage(this,pageSize,connection,row);
	}
}
