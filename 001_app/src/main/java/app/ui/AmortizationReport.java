/*
 * Builds the amortization listing report. The constructor opens its options form. Each page
 * request returns one of two things: a graphic page that queries the data, or a text page made
 * from the options' title, report date, start page and left margin.
 */
package app.ui;

import java.awt.Rectangle;
import java.sql.Connection;

public class AmortizationReport extends ReportBase {
	AccountingParams company;

	public AmortizationReport(Application parent, AccountingParams company) {
		super(parent, "Listado de Amortizaciones");
		this.company = company;
		new AmortizationReportOptions(this);
	}

	@Override
	public PageSource createPage(Rectangle area, Connection connection, Row options) {
		return new AmortizationReportPage(this, area, connection, options);
	}

	@Override
	public PageSource createTextPage(Rectangle area, Connection connection, Row options) {
		return new ReportPage(this, area, options.getStringByName("TITULO"),
			options.getDate("FECHAINF"), options.getIntByName("PAGINI"),
			options.getIntByName("MARGENIZQ"));
	}
}
