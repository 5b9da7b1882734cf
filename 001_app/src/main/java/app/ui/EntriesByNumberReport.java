/*
 * Entries-by-number report entry point: the constructor opens its parameter dialog, and createPage
 * builds an EntriesByNumberPage from the chosen parameter row.
 */
package app.ui;

import java.awt.Rectangle;
import java.sql.Connection;

public class EntriesByNumberReport extends ReportBase {
	AccountingParams params;

	public EntriesByNumberReport(Application frame,AccountingParams params) {
		super(frame,"Listado de Asientos por N\u00famero");
		this.params=params;
		new EntriesByNumberDialog(this);
	}

	@Override
	public PageSource createPage(Rectangle pageSize,Connection connection,
		Row row) {
		return new EntriesByNumberPage(this,pageSize,connection,row);
	}
}
