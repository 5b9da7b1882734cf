/*
 * Export source for the entry selection report. It writes one header row, then one row per entry
 * on each nextRow call, using the query from buildQuery. Rows without a date carry an account and
 * its name, which are kept for the detail rows that follow.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class EntrySelectionPage extends RowSource {
	
	private SQLQuery query;
	/**
	 * Read once so the header and every data row agree on whether the Imputación column is
	 * present.
	 */
	private boolean includeImputaciones;
	private String currentAccount, currentAccountName;
	
	final EntrySelectionReport outer;


	EntrySelectionPage(EntrySelectionReport ctx, PrintContext out, Connection con, Row prop) throws IOException {
		super(out);
		outer = ctx;

		includeImputaciones = prop.getBooleanByName("IMPUTACIONES");
		this.query = outer.buildQuery(con, prop);
				
		addCell("Cuenta");
		addCell("Nombre");
		addCell("Fecha");
		addCell("Asiento");
		addCell("Apunte");
		addCell("Concepto");
		addCell("Documento");
		addCell("Debe");
		addCell("Haber");
		if (includeImputaciones) {
			addCell("Imputación");
		}
		addCell("Repaso");
		addCell("Contrapartida");
		
		endRow();
	}


	@Override
	public boolean nextRow() throws IOException {

		if (!query.hasNext()) {
			return false;
		}

		// a row without date starts a new account
		if (query.get("FECHA") == null) {
			// The account and name stay in these fields and are written on each following detail
			// row until the next dateless row.
			currentAccount = query.getString("CUENTA");
			currentAccountName = query.getString("NOMBRE");
			
			query.next();
		}

		addCell(currentAccount);
		addCell(currentAccountName);
		addCell(query.get("FECHA"));
		addCell(query.get("ASIENTO"));
		addCell(query.get("LINEA"));
		addCell(query.get("CONCEP"));
		addCell(query.get("DOCUM"));
		addCell(query.getBigDecimal("DEBE"));
		addCell(query.getBigDecimal("HABER"));
		if (includeImputaciones) {
			addCell(query.get("IMPUTACION"));
		}
		addCell(query.get("REPASO"));
		// The detail row's own CUENTA is written under the Contrapartida header.
		addCell(query.get("CUENTA"));
		
		endRow();

		query.next();
		return true;
	}	
}
