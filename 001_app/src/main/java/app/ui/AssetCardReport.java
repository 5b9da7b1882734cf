/*
 * Report window for the asset card listing. The constructor opens its options form, and each page
 * request returns an AmortizFichasReport page built from the chosen options.
 */
package app.ui;

import java.awt.Rectangle;
import java.sql.Connection;

public class AssetCardReport extends ReportBase {
	AccountingParams company;

	public AssetCardReport(Application parent, AccountingParams company) {
		super(parent, "Listado de Fichas de Amortización");
		this.company = company;
		new AssetCardReportOptions(this);
	}

	@Override
	public PageSource createPage(Rectangle area, Connection connection, Row options) {
		return new AmortizFichasReport(this, area, connection, options);
	}
}
