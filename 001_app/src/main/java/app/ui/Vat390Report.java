/*
 * Entry point for the Modelo 390 settlement. The constructor creates its parameter dialog, and
 * createPage returns a new Vat390ReportPage each time.
 */
package app.ui;

import java.awt.Rectangle;
import java.sql.Connection;

public class Vat390Report extends ReportBase {

	public Vat390Report(Application mainFrame) {
		super(mainFrame, "Liquidación IVA - Modelo 390");
		new Vat390ParamsDialog(this);
	}

	@Override
	public PageSource createPage(Rectangle size, Connection conn, Row params) {
		return new Vat390ReportPage(this, size, conn, params);
	}
}
