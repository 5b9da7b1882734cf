/*
 * Supplies the per-client delay rows for an export. The constructor writes one header row of
 * fourteen labels. Each nextRow call copies the current record of the report's query into fourteen
 * cells in the same order, then advances. The query comes from report.createQuery for the given
 * selection, and nextRow closes it once it is exhausted. The header labels and the column keys
 * read in nextRow must stay aligned position by position.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class ClientDelayRows extends RowSource
{
	/**
	 * Opened in the constructor and closed by nextRow when no record remains.
	 */
	private SQLQuery query;
	final ArrearsReport report;

	ClientDelayRows(ArrearsReport report, PrintContext pContext,
		Connection connection, Row selection)
		throws IOException
	{
		super(pContext);
		this.report=report;
		query=report.createQuery(connection,selection);
		addCell("Cliente");
		addCell("Nombre Cliente");
		addCell("Total Cobros (desfase vtos)");
		addCell("Cobros Desfasados (vtos)");
		addCell("% (desfase vtos)");
		addCell("Media (desfase vtos)");
		addCell("Mínimo (desfase vtos)");
		addCell("Máximo (desfase vtos)");
		addCell("Total Cobrados (desfase cobros)");
		addCell("Cobros Desfasados");
		addCell("% (desfase cobros)");
		addCell("Media (desfase cobros)");
		addCell("Mínimo (desfase cobros)");
		addCell("Máximo (desfase cobros)");
		// Ends the header row, so the first nextRow call starts a fresh row.
		endRow();
	}

	@Override
	public boolean nextRow() throws IOException
	{
		// End of data: the query is closed here before false is returned, so callers must not read
		// it afterwards.
		if(!query.hasNext())
		{
			query.close();
			return false;
		}
		addCell(query.get("CLIENTE"));
		addCell(query.get("NOMBRE"));
			// What's due
		addCell(query.get("V.TOTAL"));
		addCell(query.get("V.DESFASADOS"));
		addCell(query.get("V.PORCENTAJE"));
		addCell(query.get("V.MEDIO"));
		addCell(query.get("V.MINIMO"));
		addCell(query.get("V.MAXIMO"));
			// What's paid
		addCell(query.get("C.TOTAL"));
		addCell(query.get("C.DESFASADOS"));
		addCell(query.get("C.PORCENTAJE"));
		addCell(query.get("C.MEDIO"));
		addCell(query.get("C.MINIMO"));
		addCell(query.get("C.MAXIMO"));
		endRow();
		// Advances only after the current record is copied; the next call's hasNext check then
		// decides whether another row exists.
		query.next();
		return true;
	}
}
