/*
 * Entry selection report: it opens EntrySelectionOptions, builds LedgerPage for printing and
 * EntrySelectionPage for export. buildQuery builds and runs the INF_SELECCION_APUNTES call that
 * the export uses.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

public class EntrySelectionReport extends ReportBase {

	AccountingParams settings;
	
	public EntrySelectionReport(Application ctx, AccountingParams settings) {
		super(ctx, "Selección de Apuntes");
		this.settings = settings;

		new EntrySelectionOptions(this);
	}
	

	@Override
	public PageSource createPage(Rectangle scr, Connection con, Row prop) {
		return new LedgerPage(this, scr, con, prop);
	}
	
	@Override
	public RowSource createExport(PrintContext ctx, Connection con, Row prop) throws IOException {
	
		return new EntrySelectionPage(this, ctx, con, prop);
	}
	
	final SQLQuery buildQuery(Connection con, Row prop) {
		// Cast directly from the bound checkbox value; it decides the placeholder count and the
		// parameter order.
		Boolean selccuentas = (Boolean)prop.getValueByName("SELCUENTAS");
		
		// one extra parameter per selected account, otherwise the account range
		StringBuilder sql = new StringBuilder();
		// Twelve fixed placeholders, then either one per non-null account column or two for the
		// range. With CUENTA0 and CUENTA2 filled, the call has 14 placeholders.
		sql.append("CALL INF_SELECCION_APUNTES (?,?,?,?,?,?,?,?,?,?,?,?");
		
		if (selccuentas.booleanValue()) {
			
			// This counting loop and the setting loop below must skip the same columns; otherwise
			// the placeholders and parameters would not line up.
			int c0 = prop.requireColumnIndex("CUENTA0");
			int c1 = prop.getColumnCount();
			for (int i = c0; i <= c1; i++) {
				if (prop.isNull(i)) continue;
				sql.append(",?");
			}
		} else {
			sql.append(",?,?");
		}
		sql.append(")");
		SQLQuery query = new SQLQuery(con, sql.toString());
		
		int i = 1;
		query.set(i++, prop.getValueByName("FECHAINI"));
		query.set(i++, prop.getValueByName("FECHAFIN"));
		query.set(i++, prop.getValueByName("IMPORTEINI"));
		query.set(i++, prop.getValueByName("IMPORTEFIN"));
		query.set(i++, prop.getValueByName("CONTRAP"));
		query.set(i++, prop.getValueByName("IMPUTACION"));
		query.set(i++, prop.getValueByName("IMPUTACIONES"));
		query.set(i++, prop.getValueByName("CONCEP"));
		query.set(i++, prop.getValueByName("OBSERV"));
		query.set(i++, prop.getValueByName("REPASO"));
		query.set(i++, prop.getValueByName("ESDEBE"));
		// The twelfth parameter tells the procedure which form the trailing parameters take.
		query.set(i++, selccuentas);
		
		if (selccuentas.booleanValue()) {
			int c0 = prop.requireColumnIndex("CUENTA0");
			int c1 = prop.getColumnCount();
			for (int c = c0; c <= c1; c++) {
				String cuen = prop.getString(c);
				if (cuen == null) continue;
				query.set(i++, cuen);
			}
		} else {
			query.set(i++, prop.getValueByName("CUENTAINI"));
			query.set(i++, prop.getValueByName("CUENTAFIN"));
		}
		query.run();
		
		return query;
	}	
}
